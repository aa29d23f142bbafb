/*
 * Gson-mapped skin record received over the websocket. Snake_case JSON keys map onto camelCase
 * fields through SerializedName. toSkin turns the record into the plugin's Skin entity.
 */
package de.fendebex.skincreator.entities.websocket;

import com.google.gson.annotations.SerializedName;

import de.fendebex.skincreator.entities.Skin;
import de.fendebex.skincreator.entities.SkinProperty;

import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.jetbrains.annotations.Nullable;

@Data
@AllArgsConstructor
@NoArgsConstructor
public class SkinResponse {
    private UUID id;
    private String name;
    private String value;
    private String signature;
    private String image;

    @SerializedName("tenant_id")
    private UUID tenantId;

    @SerializedName("player_uuid")
    private UUID playerUuid;

    private Map<String, String> parts;

    @SerializedName("created_at")
    private String createdAt;

    @SerializedName("updated_at")
    private String updatedAt;

    @SerializedName("is_selected")
    @Nullable
    private Boolean selected;

    /**
     * Builds the Skin from this record. name is passed both directly and inside a SkinProperty
     * with value and signature. tenantId, createdAt and updatedAt are not carried over. A null
     * selected, from a missing is_selected key, becomes false, and the final argument is always
     * false.
     */
    public Skin toSkin() {
        return new Skin(
                this.id,
                this.playerUuid,
                this.image,
                this.name,
                new SkinProperty(name, value, signature),
                parts,
                selected != null && selected,
                false
        );
    }
}
