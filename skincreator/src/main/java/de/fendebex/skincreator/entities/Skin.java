/*
 * Models one player's skin: a base64 image, a name, a texture property, named parts, and applied,
 * primary and synthetic flags. Lombok generates the accessors and a nine-argument constructor, and
 * the eight-argument constructor sets synthetic to false.
 */
package de.fendebex.skincreator.entities;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class Skin {
    private final UUID uuid;
    private final UUID playerUUID;
    private String base64image;
    private String name;
    private SkinProperty skinProperty;
    private Map<String, String> parts;
    private boolean applied;
    private boolean primary;
    private boolean synthetic;

    public Skin(UUID uuid, UUID playerUUID, String base64image, String name, SkinProperty skinProperty,
            Map<String, String> parts, boolean applied, boolean primary) {
        this(uuid, playerUUID, base64image, name, skinProperty, parts, applied, primary, false);
    }

    /**
     * The copy gets its own new SkinProperty and its own parts map, so it shares neither object
     * with this skin. The copied map is unmodifiable even if the source map was not, and null
     * stays null.
     */
    public Skin copy() {
        SkinProperty copiedProperty = skinProperty == null ? null
                : new SkinProperty(skinProperty.getName(), skinProperty.getValue(), skinProperty.getSignature());
        Map<String, String> copiedParts = parts == null ? null : Collections.unmodifiableMap(new HashMap<>(parts));
        return new Skin(uuid, playerUUID, base64image, name, copiedProperty, copiedParts, applied, primary, synthetic);
    }
}
