/*
 * Request body pairing a player UUID with one skin id, serialized as player_uuid and skin_id, plus
 * a locale that may be null.
 */
package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
public class SelectPlayerSkinRequest {
    @SerializedName("player_uuid") private UUID playerUuid;
    @SerializedName("skin_id") private UUID skinId;
    private @Nullable String locale;

    public SelectPlayerSkinRequest() {
    }
}
