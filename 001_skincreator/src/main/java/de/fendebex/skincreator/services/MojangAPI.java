/*
 * Fetches a player's signed textures property over HTTP and caches the results in memory.
 * getSkinByName resolves the name to an id through lookupUuid and then calls getSkinByUuid, which
 * tries three services in turn through fetchSkin. One concurrent map holds both id keys and
 * "name:"-prefixed keys, each entry stamped with an expiry time, and misses expire sooner than
 * hits. Network and parse failures come back as null rather than as exceptions.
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
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

//Simple handler for getting skins online with UUID/Name and the response is edited into a SkinProperty object
public class MojangAPI {
    /**
     * Hits stay cached for 30 minutes and misses for 5, so a found skin fetched at time T expires
     * at T + 1,800,000 ms.
     */
    private static final long foundTtlMillis = TimeUnit.MINUTES.toMillis(30);
    private static final long notFoundTtlMillis = TimeUnit.MINUTES.toMillis(5);

    private final Map<String, CacheEntry> cache = new ConcurrentHashMap<>();
    private static final Pattern usernamePattern = Pattern.compile("[A-Za-z0-9_]{1,16}");

    @Nullable
    public SkinProperty getSkinByUuid(String uuid) {
        long now = System.currentTimeMillis();
        CacheEntry entry = cache.get(uuid);
        // An entry counts as live only while its expiry lies strictly after now, and a live null
        // entry returns null without any request.
        if (entry != null && entry.expiresAt > now) {
            return copyProperty(entry.property);
        }

        SkinProperty skin = fetchSkin(uuid);
        // Misses are stored too, and the cache keeps its own copy so that changes to the returned
        // object do not reach it.
        cache.put(uuid, new CacheEntry(copyProperty(skin), now + (skin != null ? foundTtlMillis : notFoundTtlMillis)));

        // Cleanup runs only once the map passes 1000 entries and removes only expired ones, so
        // live entries can keep it above that size.
        if (cache.size() > 1000) {
            cache.entrySet().removeIf(oldEntry -> oldEntry.getValue().expiresAt <= now);
        }
        return skin;
    }

    @Nullable
    public SkinProperty getSkinByName(String playerName) {
        // Lower-casing with the root locale makes lookups of the same name in any letter case
        // share one entry.
        String cacheKey = "name:" + playerName.toLowerCase(Locale.ROOT);
        long now = System.currentTimeMillis();
        CacheEntry entry = cache.get(cacheKey);
        if (entry != null && entry.expiresAt > now) {
            return copyProperty(entry.property);
        }

        String uuid = lookupUuid(playerName);
        // A null id means the lookup failed, so nothing is cached and the next call tries again.
        if (uuid == null) {
            return null;
        }
        // An empty id means the name was not found, which is cached as a miss.
        if (uuid.equals("")) {
            cache.put(cacheKey, new CacheEntry(null, now + notFoundTtlMillis));
            return null;
        }

        // This also caches the skin under the id; a missing skin is recorded only under the id,
        // not under the name key.
        SkinProperty skin = getSkinByUuid(uuid);
        if (skin != null) {
            cache.put(cacheKey, new CacheEntry(copyProperty(skin), now + foundTtlMillis));
        }
        return skin;
    }

    /**
     * Returns the id from the profile response, an empty string when the name is not found, or
     * null when the request fails or the response lacks an id.
     */
    @Nullable
    String lookupUuid(String playerName) {
        // Names that cannot be valid usernames are treated as not found without a request
        if (!usernamePattern.matcher(playerName).matches()) return "";
        try {
            String json = getText("https://api.mojang.com/users/profiles/minecraft/%name%".replace("%name%", playerName));
            if(json.trim().isEmpty()) {return "";}
            JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
            // guard against JSON null
            if (jsonObject == null || !jsonObject.has("id")) return null;
            return jsonObject.get("id").getAsString();
        } catch (FileNotFoundException ex) {
            // HttpURLConnection throws FileNotFoundException from getInputStream on a 404 answer,
            // so that status ends up here.
            return ""; //Empty string means the username was not found
        } catch (Exception ex) {
            return null; //null means an error occurred during the lookup
        }
    }

    @Nullable
    private static SkinProperty copyProperty(SkinProperty property) {
        return property == null ? null :
                new SkinProperty(property.getName(), property.getValue(), property.getSignature());
    }

    @Nullable
    SkinProperty fetchSkin(String uuid) {
        // The services are tried in a fixed order and the first non-null result wins; null comes
        // back only after all three fail.
        SkinProperty property = fetchSkinFromMinetools(uuid);
        if (property == null) property = fetchSkinFromSessionServer(uuid);
        if (property == null) property = fetchSkinFromAshcon(uuid);
        return property;
    }

    @Nullable
    private SkinProperty fetchSkinFromMinetools(String uuid) {
        try {
            String json = getText("https://api.minetools.eu/profile/%uuid%".replace("%uuid%", uuid));
            JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
            if (jsonObject == null || !jsonObject.has("raw")) return null;
            JsonObject rawJson = jsonObject.getAsJsonObject("raw");
            if (rawJson.has("status") && rawJson.get("status").getAsString().equalsIgnoreCase("ERR")) return null;
            SkinProperty skin = new SkinProperty();
            // Both value and signature must be present, and the result is rebuilt with its name
            // fixed to textures, whatever name was parsed.
            if (!skin.valuesFromJson(rawJson) || skin.getValue() == null || skin.getSignature() == null) return null;
            return new SkinProperty("textures", skin.getValue(), skin.getSignature());
        }
        catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private SkinProperty fetchSkinFromSessionServer(String uuid) {
        try {
            String json = getText("https://sessionserver.mojang.com/session/minecraft/profile/%uuid%?unsigned=false".replace("%uuid%", uuid));
            JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
            SkinProperty property = new SkinProperty();
            if (jsonObject == null || !jsonObject.has("properties") || !property.valuesFromJson(jsonObject) || property.getValue() == null || property.getSignature() == null) {
                return null;
            }
            return new SkinProperty("textures", property.getValue(), property.getSignature());
        }
        catch (Exception e) {
            return null;
        }
    }

    @Nullable
    private SkinProperty fetchSkinFromAshcon(String uuid) {
        try {
            String json = readUrl("https://api.ashcon.app/mojang/v2/user/%uuid%".replace("%uuid%", uuid), 10000);
            JsonObject jsonObject = new Gson().fromJson(json, JsonObject.class);
            // No presence checks are made here: a missing field throws, and the catch below turns
            // that into null.
            JsonObject responseProperty = jsonObject.get("textures").getAsJsonObject().get("raw").getAsJsonObject();
            return new SkinProperty("textures", responseProperty.get("value").getAsString(), responseProperty.get("signature").getAsString());
        } catch (Exception e) {
            return null;
        }
    }

    private String getText(String url) throws IOException, URISyntaxException {
        return readUrl(url, 5000);
    }

    private String readUrl(String url, int timeout) throws IOException, URISyntaxException {
        URL profileURL = new URI(url).toURL();

        HttpURLConnection connection = (HttpURLConnection) profileURL.openConnection();
        connection.setRequestMethod("GET");
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setDoOutput(true);

        StringBuilder response = new StringBuilder();
        // Try-with-resources closes the reader even if reading throws; readLine drops line
        // endings, so the lines are joined with nothing between them.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
            String line;
            while ((line = reader.readLine()) != null) {
                response.append(line);
            }
        }
        return response.toString();
    }

    /**
     * Holds one cached answer, either a property or null for a miss, together with the absolute
     * millisecond time at which it goes stale.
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
