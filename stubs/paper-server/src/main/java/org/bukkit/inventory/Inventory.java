// Stand-in of the Paper server: slots holding items.
package org.bukkit.inventory;

public interface Inventory {

    int getSize();

    InventoryHolder getHolder();

    void setItem(int slot, ItemStack item);

    void clear();
}
