package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import de.fendebex.skincreator.entities.SkinProperty;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * Pushed by the backend when the server's default-skin configuration changed.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ServerConfigUpdateEvent {
    @SerializedName("default_skin") private @Nullable DefaultSkin defaultSkin;
    @SerializedName("disable_vanilla_skin_reset") private boolean disableVanillaSkinReset;

    /**
     * The server's default skin, as the register and heartbeat answers carry it too.
     */
    @Data
    @AllArgsConstructor
    @NoArgsConstructor
    public static class DefaultSkin {
        private String value;
        private String signature;

        /** Always named "Default Skin", the name a pushed default skin is applied under. */
        public SkinProperty toSkinProperty() {
            return new SkinProperty("Default Skin", value, signature);
        }
    }
}
