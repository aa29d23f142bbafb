package de.fendebex.skincreator.library.bukkit.config;

import java.io.File;

import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Loads a YAML file through Bukkit; a missing or broken file gives an empty configuration.
 */
public class BukkitYamlConfiguration {

    public YamlConfiguration load(File file) {
        return YamlConfiguration.loadConfiguration(file);
    }
}
