// Stand-in of the Paper server: the metadata of an item.
package org.bukkit.inventory.meta;

public interface ItemMeta {

    void setDisplayName(String name);
}
