/*
 * Builds the version endpoint from the skin service's backend base URL and reads the JSON
 * "version" field. It compares that value with the installed version from the plugin description
 * through compareVersions, which turns each dotted part into its leading number via leadingNumber.
 * The check holds no state beyond the plugin reference. A non-200 status, a missing version or any
 * exception only ends the check quietly.
 */
package de.fendebex.skincreator.services;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.fendebex.skincreator.BukkitApplication;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;

/**
 * Asks the backend for the latest plugin version and logs a notice when it is newer than the one
 * installed.
 */
public class UpdateChecker {

    private final BukkitApplication plugin;

    public UpdateChecker(BukkitApplication plugin) {
        this.plugin = plugin;
    }

    /** Blocking network call: run it off the main thread. A failure is logged at FINE only. */
    public void check() {
        String installed = plugin.getDescription().getVersion();
        HttpURLConnection connection = null;
        try {
            String baseUrl = plugin.getSkinService().getBackendBaseUrl();
            connection = (HttpURLConnection) new URI(baseUrl + "/api/v1/plugin/version").toURL().openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            connection.setRequestProperty("Accept", "application/json");
            // Any status other than 200 ends the check without a notice.
            if (connection.getResponseCode() != 200) {
                plugin.getLogger().fine("Update check: the backend answered with HTTP " + connection.getResponseCode() + ".");
                return;
            }
            String body;
            try (InputStream in = connection.getInputStream()) {
                body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            // An empty body makes fromJson return null, so the get call throws; the catch below
            // logs it at FINE like any other failure.
            JsonElement version = new Gson().fromJson(body, JsonObject.class).get("version");
            if (version == null || !version.isJsonPrimitive()) {
                plugin.getLogger().fine("Update check: the backend answered without a version.");
                return;
            }
            String latest = version.getAsString().trim();
            // The notice appears only when the backend's version is strictly newer: with "1.10.0"
            // against an installed "1.9.3", the first parts tie at 1 and 10 > 9 gives a positive
            // result.
            if (compareVersions(latest, installed) > 0) {
                plugin.getLogger().info("A new version of SkinCreator is available: " + latest
                        + " (installed: " + installed + ").");
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Update check failed", e);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /** Compares dotted version numbers part by part ("1.10" > "1.9"); a missing part counts as 0. */
    static int compareVersions(String a, String b) {
        String[] left = a.split("\\.");
        String[] right = b.split("\\.");
        // The loop runs to the longer array, so "1.2" and "1.2.0" compare equal: the third part is
        // 0 on both sides.
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            int diff = Integer.compare(leadingNumber(left, i), leadingNumber(right, i));
            if (diff != 0) {
                return diff;
            }
        }
        return 0;
    }

    /** The digits a part starts with ("0-SNAPSHOT" → 0). */
    private static int leadingNumber(String[] parts, int index) {
        if (index >= parts.length) {
            return 0;
        }
        String part = parts[index].trim();
        int end = 0;
        // Reading at most 9 digits keeps the value at or below 999999999, so parseInt never
        // overflows.
        while (end < part.length() && end < 9 && Character.isDigit(part.charAt(end))) {
            end++;
        }
        // A part that starts with no digit, such as "beta", counts as 0.
        return end == 0 ? 0 : Integer.parseInt(part.substring(0, end));
    }
}
