/*
 * Carries a player's list of skins keyed by player_uuid. The no-argument constructor lets Gson
 * create it when reading JSON.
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
public class PlayerSkinListResponse {
    @SerializedName("player_uuid") private UUID playerUuid;
    private List<SkinResponse> data;
    /**
     * Boxed Boolean, so a missing JSON key stays null and is not confused with false.
     */
    @SerializedName("default_skin_opted_out") private @Nullable Boolean defaultSkinOptedOut;

    public PlayerSkinListResponse() {
    }
}
