package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Body of the heartbeat and the deactivate message, signed with the server secret.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class HmacRequest {
    @SerializedName("server_id") private String serverId;
    @SerializedName("licence_id") private String licenceId;
    private long timestamp;
    @SerializedName("online_players") private int onlinePlayers;
    private String hmac;
}
