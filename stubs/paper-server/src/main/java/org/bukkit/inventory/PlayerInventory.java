// Stand-in of the Paper server: a player's own inventory.
package org.bukkit.inventory;

public interface PlayerInventory extends Inventory {

    int getHeldItemSlot();

    void setHeldItemSlot(int slot);
}
