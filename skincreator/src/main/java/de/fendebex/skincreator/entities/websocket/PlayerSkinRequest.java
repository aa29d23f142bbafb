/*
 * Request body naming a player by UUID under the JSON key player_uuid, plus a locale that may be
 * null.
 */
package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
public class PlayerSkinRequest {
    @SerializedName("player_uuid") private UUID playerUuid;
    private @Nullable String locale;

    public PlayerSkinRequest() {
    }
}
