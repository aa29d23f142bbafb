/*
 * Applies skins through Paper's profile API, putting a textures property into the player's profile
 * and setting the profile back on the player. Whether that API exists is probed once, when the
 * class is initialized, and kept in a static flag. SkinAppliers and LoginTextures check that flag
 * before using it.
 */
package de.fendebex.skincreator.applier;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import org.bukkit.entity.Player;

final class PaperSkinApplier implements PlayerSkinApplier {

    /**
     * Computed once at class initialization; isAvailable only reads it.
     */
    private static final boolean available = checkAvailable();

    /**
     * Whether Paper's profile API ({@code Player.setPlayerProfile(PlayerProfile)}) is available.
     */
    static boolean isAvailable() {
        return available;
    }

    private static boolean checkAvailable() {
        try {
            Player.class.getMethod("setPlayerProfile",
                    Class.forName("com.destroystokyo.paper.profile.PlayerProfile"));
            return true;
        } catch (ReflectiveOperationException | LinkageError exception) {
            return false;
        }
    }

    @Override
    public void applySkin(Player player, String value, String signature) {
        PlayerProfile profile = player.getPlayerProfile();
        profile.setProperty(new ProfileProperty("textures", value, signature));
        player.setPlayerProfile(profile);
    }

    @Override
    public String getName() {
        return "Paper";
    }
}
