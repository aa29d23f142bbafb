package de.fendebex.skincreator.library.shared;

/**
 * The server platforms a {@link SharedPlugin} runs on.
 */
public enum PluginType {
    BUKKIT
}
