package de.fendebex.skincreator.entities;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

/**
 * A signed texture: a profile's property named "textures", or a backend skin under the skin's name.
 */
@Data
@AllArgsConstructor
@NoArgsConstructor
public class SkinProperty {
    private String name;
    private String value;
    private @Nullable String signature;

    /**
     * Reads the "textures" entry of a profile's {@code properties} array into this object.
     *
     * @return whether the profile holds a textures property
     */
    public boolean valuesFromJson(JsonObject profile) {
        JsonElement properties = profile.get("properties");
        if (properties == null || !properties.isJsonArray()) {
            return false;
        }
        for (JsonElement element : properties.getAsJsonArray()) {
            if (!element.isJsonObject()) continue;
            JsonObject property = element.getAsJsonObject();
            if (!"textures".equals(stringOf(property, "name"))) continue;
            this.name = "textures";
            this.value = stringOf(property, "value");
            this.signature = stringOf(property, "signature");
            return true;
        }
        return false;
    }

    @Nullable
    private static String stringOf(JsonObject json, String key) {
        JsonElement element = json.get(key);
        return element == null || !element.isJsonPrimitive() ? null : element.getAsString();
    }
}
