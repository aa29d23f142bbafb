package de.fendebex.skincreator.applier;

import org.bukkit.entity.Player;

/**
 * Applies a skin to a player.
 */
public interface PlayerSkinApplier {

    /**
     * value and signature form the signed textures property.
     */
    void applySkin(Player player, String value, String signature);

    String getName();

}
