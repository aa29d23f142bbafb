package de.fendebex.skincreator.util;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Sets top-level keys in config.yml line by line, so the rest of the file and its comments stay.
 */
public final class ConfigCredentialsWriter {

    private ConfigCredentialsWriter() {
    }

    /**
     * Replaces each top-level {@code Key: value} line of the given keys; keys not in the file are
     * appended. Values are written as quoted YAML strings.
     */
    public static void write(File configFile, Map<String, String> values) throws IOException {
        List<String> lines = configFile.isFile()
                ? Files.readAllLines(configFile.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        Map<String, String> missing = new LinkedHashMap<>(values);
        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i);
            int colon = line.indexOf(':');
            if (colon <= 0 || Character.isWhitespace(line.charAt(0)) || line.startsWith("#")) continue;
            String key = line.substring(0, colon).trim();
            if (missing.containsKey(key)) {
                lines.set(i, entry(key, missing.remove(key)));
            }
        }
        missing.forEach((key, value) -> lines.add(entry(key, value)));
        File parent = configFile.getAbsoluteFile().getParentFile();
        if (parent != null) {
            Files.createDirectories(parent.toPath());
        }
        Files.write(configFile.toPath(), lines, StandardCharsets.UTF_8);
    }

    private static String entry(String key, String value) {
        return key + ": \"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
