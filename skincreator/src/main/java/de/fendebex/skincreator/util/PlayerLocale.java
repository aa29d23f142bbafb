package de.fendebex.skincreator.util;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * The language the player's client is set to, e.g. "de_de".
 */
public final class PlayerLocale {

    private PlayerLocale() {
    }

    /** Null where the server cannot tell. */
    @Nullable
    @SuppressWarnings("deprecation")
    public static String get(Player player) {
        try {
            return player.getLocale();
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }
}
