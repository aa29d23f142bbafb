// Stand-in of the Paper server: the item data components the plug-in sets.
package io.papermc.paper.datacomponent;

import org.bukkit.NamespacedKey;

public final class DataComponentTypes {

    /** The item model; real Paper types its value as an adventure Key, which NamespacedKey is. */
    public static final DataComponentType.Valued<NamespacedKey> ITEM_MODEL = new DataComponentType.Valued<NamespacedKey>() {
        @Override
        public String toString() {
            return "minecraft:item_model";
        }
    };

    private DataComponentTypes() {
    }
}
