package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import de.fendebex.skincreator.entities.websocket.ServerConfigUpdateEvent.DefaultSkin;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * The backend's answer to a heartbeat: a fresh session JWT and the current default-skin
 * configuration.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HeartbeatResponse {
    private String jwt;
    @SerializedName("default_skin") private @Nullable DefaultSkin defaultSkin;
    @SerializedName("disable_vanilla_skin_reset") private boolean disableVanillaSkinReset;
}
