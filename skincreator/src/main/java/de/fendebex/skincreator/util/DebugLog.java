package de.fendebex.skincreator.util;

import java.util.function.Supplier;

import org.bukkit.plugin.Plugin;

/**
 * Debug lines, logged only while {@code Debug: true} is set in the plugin's config.yml.
 */
public final class DebugLog {

    private DebugLog() {
    }

    /** The line is only built when debugging is on. */
    public static void log(Plugin plugin, Supplier<String> line) {
        if (plugin.getConfig().getBoolean("Debug", false)) {
            plugin.getLogger().info("[Debug] " + line.get());
        }
    }
}
