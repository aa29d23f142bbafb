/*
 * Holds one cached skin texture record whose fields Gson maps to snake_case JSON keys. Lombok
 * supplies the accessors and both constructors.
 */
package de.fendebex.skincreator.entities;

import com.google.gson.annotations.SerializedName;

import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class CachedSkinTexture {
    @SerializedName("player_uuid") private @Nullable UUID playerUuid;
    @SerializedName("skin_id") private @Nullable UUID skinId;
    @SerializedName("skin_name") private @Nullable String skinName;
    private @Nullable String value;
    private @Nullable String signature;
    @SerializedName("updated_at") private long updatedAt;

    /**
     * Returns true only when value and signature are both non-null and non-empty, so a record with
     * an empty signature still counts as incomplete.
     */
    public boolean isComplete() {
        return value != null && !value.isEmpty() && signature != null && !signature.isEmpty();
    }

    public SkinProperty toSkinProperty() {
        // A null skinName falls back to "textures". Value and signature pass through unchecked, so
        // they may be null unless isComplete returned true.
        return new SkinProperty(skinName == null ? "textures" : skinName, value, signature);
    }
}
