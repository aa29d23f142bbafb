package de.fendebex.skincreator.util;

import org.bukkit.Bukkit;

/**
 * The minor number of the server's Minecraft version ("1.21.4-R0.1-SNAPSHOT" → 21).
 */
public final class ServerVersion {

    private static volatile int minor = -1;

    private ServerVersion() {
    }

    /** Whether the server runs 1.{@code minorVersion} or later; an unreadable version counts as new. */
    public static boolean isAtLeast(int minorVersion) {
        if (minor < 0) {
            minor = parseMinor(Bukkit.getBukkitVersion());
        }
        return minor >= minorVersion;
    }

    static int parseMinor(String bukkitVersion) {
        String[] parts = bukkitVersion.split("-", 2)[0].split("\\.");
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : Integer.MAX_VALUE;
        } catch (NumberFormatException e) {
            return Integer.MAX_VALUE;
        }
    }
}
