// Stand-in of the Paper server: a stack of items with metadata and data components.
package org.bukkit.inventory;

import io.papermc.paper.datacomponent.DataComponentType;

import java.util.HashMap;
import java.util.Map;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;

import standin.paper.StandInMeta;

public class ItemStack {

    private final Material type;
    private StandInMeta meta;
    private final Map<DataComponentType, Object> data = new HashMap<>();

    public ItemStack(Material type) {
        this.type = type;
    }

    /** Amount and damage value are not kept: nothing reads them. */
    @Deprecated
    public ItemStack(Material type, int amount, short damage) {
        this(type);
    }

    public Material getType() {
        return type;
    }

    /** A copy of the item's metadata. */
    public ItemMeta getItemMeta() {
        return meta != null ? meta.copy() : StandInMeta.of(type);
    }

    public boolean setItemMeta(ItemMeta itemMeta) {
        this.meta = itemMeta == null ? null : ((StandInMeta) itemMeta).copy();
        return true;
    }

    public <T> void setData(DataComponentType.Valued<T> type, T value) {
        data.put(type, value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getData(DataComponentType.Valued<T> type) {
        return (T) data.get(type);
    }

    public boolean hasData(DataComponentType type) {
        return data.containsKey(type);
    }
}
