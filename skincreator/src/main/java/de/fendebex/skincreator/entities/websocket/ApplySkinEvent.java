package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * Pushed by the backend when a player's skin is to be applied on this server.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class ApplySkinEvent {
    @SerializedName("player_uuid") private @Nullable UUID playerUuid;
    private String name;
    private String value;
    private String signature;
}
