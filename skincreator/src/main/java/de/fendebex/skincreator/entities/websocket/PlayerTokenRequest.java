/*
 * Request body holding a player's UUID and name under snake_case JSON keys, a list of permission
 * strings and a nullable locale. The empty constructor allows setup through Lombok setters.
 */
package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
public class PlayerTokenRequest {
    @SerializedName("player_uuid") private UUID playerUuid;
    @SerializedName("player_name") private String playerName;
    private List<String> permissions;
    private @Nullable String locale;

    public PlayerTokenRequest() {
    }
}
