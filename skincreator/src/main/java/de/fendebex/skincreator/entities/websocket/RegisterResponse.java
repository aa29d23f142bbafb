package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import de.fendebex.skincreator.entities.websocket.ServerConfigUpdateEvent.DefaultSkin;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * The backend's answer to a registration: the session JWT, the skins of the players online here
 * and the default-skin configuration.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class RegisterResponse {
    private String jwt;
    /** Starts empty, so an answer without the list holds no skins. */
    @SerializedName("player_skins") private List<SkinResponse> playerSkins = new ArrayList<>();
    @SerializedName("default_skin") private @Nullable DefaultSkin defaultSkin;
    @SerializedName("disable_vanilla_skin_reset") private boolean disableVanillaSkinReset;
    @SerializedName("default_skin_opted_out_players") private @Nullable List<UUID> defaultSkinOptedOutPlayers;
}
