package de.fendebex.skincreator.util;

import org.bukkit.entity.Player;

/**
 * NPC plugins mark their fake players with the "NPC" metadata.
 */
public final class Npcs {

    private Npcs() {
    }

    public static boolean isNpc(Player player) {
        return player.hasMetadata("NPC");
    }
}
