package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Registers this server with the backend; the HMAC covers the ids, the timestamp and the number
 * of online players, as in {@link HmacRequest}.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RegisterRequest {
    @SerializedName("server_id") private String serverId;
    @SerializedName("licence_id") private String licenceId;
    private long timestamp;
    @SerializedName("online_players") private int onlinePlayers;
    private String hmac;
    @SerializedName("player_uuids") private List<UUID> playerUuids;
}
