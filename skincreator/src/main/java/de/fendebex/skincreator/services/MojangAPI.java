/*
 * Resolves a player's signed "textures" skin property by UUID or by username. A name is first
 * turned into a UUID through the Mojang API and then goes down the UUID path. fetchSkin tries
 * three public services in turn and stops at the first result that is not null. Results, including
 * misses, go into one in-memory cache with separate lifetimes. Callers always get their own copy
 * of a cached property.
 */
package de.fendebex.skincreator.services;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import de.fendebex.skincreator.entities.SkinProperty;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class MojangAPI {

    /**
     * Found skins live 30 minutes. A UUID with no skin is retried after 5 minutes. A name that
     * does not exist is cached for 6 hours.
     */
    private static final long FOUND_TTL = TimeUnit.MINUTES.toMillis(30);
    private static final long NOT_FOUND_TTL = TimeUnit.MINUTES.toMillis(5);
    private static final long UNKNOWN_NAME_TTL = TimeUnit.HOURS.toMillis(6);

    /**
     * UUID entries use the raw UUID as key, while name entries use a "name:" prefix, so both share
     * one map without clashing.
     */
    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();

    /**
     * A valid name is 1 to 16 letters, digits or underscores; anything else cannot exist.
     */
    private static final Pattern USERNAME_PATTERN = Pattern.compile("[A-Za-z0-9_]{1,16}");

    @Nullable
    public SkinProperty getSkinByUuid(String uuid) {
        long now = System.currentTimeMillis();
        CacheEntry cached = cache.get(uuid);
        // An entry counts as live only while its expiry is strictly in the future.
        if (cached != null && cached.expiresAt > now) {
            return copyProperty(cached.property);
        }
        SkinProperty property = fetchSkin(uuid);
        // Misses are cached too. For example, a fetch at now = 0 that finds no skin is stored
        // until 300000 ms.
        cache.put(uuid, new CacheEntry(copyProperty(property), now + (property != null ? FOUND_TTL : NOT_FOUND_TTL)));
        // Cleanup runs only when there are more than 1000 entries. It removes only expired
        // entries, so the map can stay above 1000.
        if (cache.size() > 1000) {
            cache.entrySet().removeIf(e -> e.getValue().expiresAt <= now);
        }
        return property;
    }

    @Nullable
    public SkinProperty getSkinByName(String name) {
        // Lowercasing makes name lookups case-insensitive.
        String key = "name:" + name.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        CacheEntry cached = cache.get(key);
        if (cached != null && cached.expiresAt > now) {
            return copyProperty(cached.property);
        }
        String uuid = lookupUuid(name);
        if (uuid == null) {
            return null; // transient error - not cached
        }
        if (uuid.equals("")) {
            cache.put(key, new CacheEntry(null, now + UNKNOWN_NAME_TTL)); // name does not exist
            return null;
        }
        // Going through getSkinByUuid also caches the UUID entry. The name entry is written only
        // on success, so a missing skin is retried through the shorter UUID entry.
        SkinProperty property = getSkinByUuid(uuid);
        if (property != null) {
            cache.put(key, new CacheEntry(copyProperty(property), now + FOUND_TTL));
        }
        return property;
    }

    /**
     * Resolves a username to a UUID via the Mojang API.
     *
     * @return the UUID, "" if the username does not exist, or null on a transient error.
     */
    @Nullable
    String lookupUuid(String username) {
        // An invalid name returns "" without any network call and is then cached as unknown.
        if (!USERNAME_PATTERN.matcher(username).matches()) {
            // not a valid username, so it cannot exist
            return "";
        }

        try {
            String response = httpGet("https://api.mojang.com/users/profiles/minecraft/%name%".replace("%name%", username));
            if (response.trim().isEmpty()) {
                return "";
            }
            JsonObject json = new Gson().fromJson(response, JsonObject.class);
            // A JSON body without "id" is treated as a transient error and is not cached.
            return json != null && json.has("id") ? json.get("id").getAsString() : null;
        } catch (FileNotFoundException e) {
            return ""; // not found: the username does not exist
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private static SkinProperty copyProperty(SkinProperty property) {
        return property == null ? null : new SkinProperty(property.getName(), property.getValue(), property.getSignature());
    }

    @Nullable
    SkinProperty fetchSkin(String uuid) {
        // The services are tried in a fixed order, and each returns null on any failure.
        SkinProperty skin = this.fetchFromMinetools(uuid);
        if (skin == null) skin = this.fetchFromSessionServer(uuid);
        if (skin == null) skin = this.fetchFromAshcon(uuid);
        return skin;
    }

    @Nullable
    private SkinProperty fetchFromMinetools(String uuid) {
        try {
            String result = this.httpGet("https://api.minetools.eu/profile/%uuid%".replace("%uuid%", uuid));
            JsonObject json = new Gson().fromJson(result, JsonObject.class);
            // This service nests the profile under "raw", and a "status" of "ERR" there signals an
            // error.
            if (json == null || !json.has("raw")) return null;
            json = json.getAsJsonObject("raw");
            if (json.has("status")) {
                if (json.get("status").getAsString().equalsIgnoreCase("ERR")) {
                    return null;  // Error from the server
                }
            }
            SkinProperty property = new SkinProperty();
            // The property is rejected if valuesFromJson reports failure or if the value or
            // signature is missing. It is rebuilt with the name "textures".
            if (!property.valuesFromJson(json)) return null;
            if (property.getValue() == null || property.getSignature() == null) return null;
            return new SkinProperty("textures", property.getValue(), property.getSignature());
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private SkinProperty fetchFromSessionServer(String uuid) {
        try {
            String result = this.httpGet("https://sessionserver.mojang.com/session/minecraft/profile/%uuid%?unsigned=false".replace("%uuid%", uuid));
            JsonObject json = new Gson().fromJson(result, JsonObject.class);
            SkinProperty property = new SkinProperty();
            if (json == null || !json.has("properties")) return null;
            if (!property.valuesFromJson(json)) return null;
            if (property.getValue() == null || property.getSignature() == null) return null;
            return new SkinProperty("textures", property.getValue(), property.getSignature());
        } catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private SkinProperty fetchFromAshcon(String uuid) {
        try {
            // This service gets 5000 ms for connect and read timeouts, while the other requests
            // use 3000 ms through httpGet.
            String result = this.readUrl("https://api.ashcon.app/mojang/v2/user/%uuid%".replace("%uuid%", uuid), 5000);
            JsonObject json = new Gson().fromJson(result, JsonObject.class);
            // A missing field or wrong type throws here, and the catch turns that into null.
            json = json.get("textures").getAsJsonObject().get("raw").getAsJsonObject();
            return new SkinProperty("textures", json.get("value").getAsString(), json.get("signature").getAsString());
        } catch (Exception e) {
            return null;
        }
    }

    private String httpGet(String url) throws IOException, URISyntaxException {
        return readUrl(url, 3000);
    }

    private String readUrl(String url, int timeout) throws IOException, URISyntaxException {
        // The response lines are concatenated without separators, which is enough for JSON. Any
        // I/O or URI error goes to the caller.
        HttpURLConnection connection = (HttpURLConnection) new URI(url).toURL().openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);
        StringBuilder result = new StringBuilder();
        try (BufferedReader rd = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String line;
            while ((line = rd.readLine()) != null) {
                result.append(line);
            }
        }
        return result.toString();
    }

    /**
     * The property may be null, which records a miss until expiresAt.
     */
    private static final class CacheEntry {
        @Nullable
        private final SkinProperty property;
        private final long expiresAt;

        private CacheEntry(@Nullable SkinProperty property, long expiresAt) {
            this.property = property;
            this.expiresAt = expiresAt;
        }
    }
}
