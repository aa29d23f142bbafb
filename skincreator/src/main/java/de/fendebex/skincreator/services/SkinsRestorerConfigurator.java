package de.fendebex.skincreator.services;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;

import lombok.SneakyThrows;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Applies {@link #defaultSettings} (the plugin's recommended settings) to SkinsRestorer's {@code config.yml}.
 * <p>
 * This works by simply setting the raw values in the YAML.
 */
public final class SkinsRestorerConfigurator {

    /**
     * A LinkedHashMap keeps insertion order, so keys are applied and logged in the order listed.
     */
    static final Map<String, Object> defaultSettings = buildDefaultSettings();
    private SkinsRestorerConfigurator() {
    }

    private static Map<String, Object> buildDefaultSettings() {
        Map<String, Object> defaultSettings = new LinkedHashMap<>();
        defaultSettings.put("commands.perSkinPermissionsConsent", "I will follow the rules");
        // Values are compared with Objects.equals, so types matter. Boolean true does not equal
        // the string "true" read from YAML and would be rewritten on every run.
        defaultSettings.put("commands.disableSkinCommand", true);
        defaultSettings.put("commands.disableGUICommand", true);
        defaultSettings.put("server.sound.enabled", false);
        defaultSettings.put("api.fetchRecommendedSkins", false);
        return defaultSettings;
    }

    /**
     * Applies {@link #defaultSettings} once.
     * Skipped if the marker file exists (the operator decides afterwards), or if SkinsRestorer's {@code config.yml}
     * is not present yet: we keep trying on future starts until either of those conditions is true.
     * The operator may enforce different values in SkinsRestorer's {@code config.yml}.
     * I/O errors are rethrown unchanged.
     */
    @SneakyThrows
    public static Result configure(File skinsRestorerConfig, File marker, Logger logger) {
        // @SneakyThrows lets IOException escape undeclared; callers must catch Exception. Any
        // existing marker counts, whatever it contains.
        if (marker.exists()) {
            return Result.ALREADY_CONFIGURED;
        }
        // isFile() is false for a directory too, which is treated as missing.
        if (!skinsRestorerConfig.isFile()) {
            // SkinsRestorer has not written its config yet (no marker, try again with the next start).
            return Result.CONFIG_MISSING;
        }
        YamlConfiguration config = YamlConfiguration.loadConfiguration(skinsRestorerConfig);
        boolean changed = false;
        for (Map.Entry<String, Object> entry : defaultSettings.entrySet()) {
            // Only differing keys are set; when none differ the file is not rewritten.
            if (!Objects.equals(config.get(entry.getKey()), entry.getValue())) {
                config.set(entry.getKey(), entry.getValue());
                changed = true;
            }
        }
        if (changed) {
            config.save(skinsRestorerConfig);
            logger.warning("Applied the recommended SkinsRestorer settings " + defaultSettings.keySet()
                    + " to " + skinsRestorerConfig.getPath()
                    + ". Restart the server so SkinsRestorer picks them up. This is only done once;"
                    + " your later changes are kept (delete " + marker.getPath() + " to apply the recommended settings again).");
        }
        // A marker path without a parent skips folder creation.
        File folder = marker.getParentFile();
        if (folder != null && !folder.exists() && !folder.mkdirs()) {
            throw new IOException("Unable to create folder " + folder);
        }
        // The marker is written for both CHANGED and UNCHANGED, overwriting any earlier content,
        // so later starts return ALREADY_CONFIGURED.
        Files.write(marker.toPath(),
                ("SkinCreator applied its recommended SkinsRestorer settings once.\n"
                        + "Delete this file to apply them again on the next start.\n").getBytes(StandardCharsets.UTF_8));
        return changed ? Result.CHANGED : Result.UNCHANGED;
    }

    public enum Result {
        /** The marker file already exists: the operator decides from now on, nothing is touched. */
        ALREADY_CONFIGURED,
        /** SkinsRestorer already had exactly these values; the marker is nevertheless placed, once. */
        UNCHANGED,
        /** The recommended values were applied once and the marker was placed, once. */
        CHANGED,
        /** SkinsRestorer's {@code config.yml} does not exist yet: nothing is changed and the marker is NOT placed. */
        CONFIG_MISSING
    }
}
