/*
 * Keeps a YAML file in the data folder in step with the copy bundled at the same path. update
 * reads the bundled bytes once. When no file exists it writes those bytes out. Otherwise it parses
 * both files and merges in the bundled keys through addMissing, rewriting the file only when
 * something was added.
 */
package de.fendebex.skincreator.library.shared.config;

import de.fendebex.skincreator.library.shared.SharedPlugin;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

/**
 * Brings a YAML file in the data folder up to date with the file bundled in the jar: a missing file
 * is copied, and keys the bundled file has but the existing one lacks are added. The owner's
 * values are kept.
 */
public final class ConfigurationUpdater {

    private ConfigurationUpdater() {
    }

    public static void update(SharedPlugin plugin, String path) {
        File file = new File(plugin.getSharedDataFolder(), path);
        try (InputStream bundled = plugin.getSharedResource(path)) {
            if (bundled == null) {
                return;
            }
            byte[] defaults = bundled.readAllBytes();
            if (!file.isFile()) {
                // Writing the raw bytes keeps the bundled file exactly as shipped, comments
                // included. The parent folders are created first, so a path with subfolders works.
                Files.createDirectories(file.getParentFile().toPath());
                Files.write(file.toPath(), defaults);
                return;
            }

            Yaml yaml = new Yaml(dumperOptions());
            Map<String, Object> current;
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                current = yaml.load(reader);
            }
            // An empty file parses to null, so it is merged as if it held no keys.
            if (current == null) {
                current = new LinkedHashMap<>();
            }
            if (addMissing(current, yaml.load(new String(defaults, StandardCharsets.UTF_8)))) {
                // The merged map is dumped to a sibling .tmp file and then moved over the
                // original, so a failed write leaves the old file in place.
                File temp = new File(file.getPath() + ".tmp");
                try (Writer writer = Files.newBufferedWriter(temp.toPath(), StandardCharsets.UTF_8)) {
                    yaml.dump(current, writer);
                }
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Unable to update " + file, e);
        }
    }

    /** Adds the missing keys of defaults to target, section by section; true if any was added. */
    @SuppressWarnings("unchecked")
    private static boolean addMissing(Map<String, Object> target, Map<String, Object> defaults) {
        // Only absent keys are added. A present key keeps its value even if the types differ, and
        // recursion happens only where both sides are maps. Example: defaults {a: 1, s: {x: 1, y:
        // 2}} merged into {s: {x: 5}} adds a and s.y, keeps x at 5 and returns true.
        boolean changed = false;
        for (Map.Entry<String, Object> entry : defaults.entrySet()) {
            Object existing = target.get(entry.getKey());
            if (!target.containsKey(entry.getKey())) {
                target.put(entry.getKey(), entry.getValue());
                changed = true;
            } else if (existing instanceof Map && entry.getValue() instanceof Map) {
                changed |= addMissing((Map<String, Object>) existing, (Map<String, Object>) entry.getValue());
            }
        }
        return changed;
    }

    private static DumperOptions dumperOptions() {
        DumperOptions options = new DumperOptions();
        // Block style writes nested sections as indented lines rather than as inline braces.
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        return options;
    }
}
