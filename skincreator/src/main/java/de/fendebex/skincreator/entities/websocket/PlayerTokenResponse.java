package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * The backend's answer to a player token request; the token goes into the editor link.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class PlayerTokenResponse {
    @SerializedName("player_uuid") private UUID playerUuid;
    private @Nullable String token;
}
