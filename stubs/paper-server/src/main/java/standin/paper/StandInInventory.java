// Stand-in of the Paper server: an inventory (a chest menu or a player's own inventory).
package standin.paper;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.PlayerInventory;

class StandInInventory implements Inventory {

    final InventoryHolder holder;
    final String title;
    final ItemStack[] items;

    StandInInventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.title = title;
        this.items = new ItemStack[size];
    }

    @Override
    public int getSize() {
        return items.length;
    }

    @Override
    public InventoryHolder getHolder() {
        return holder;
    }

    @Override
    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    @Override
    public void clear() {
        java.util.Arrays.fill(items, null);
    }

    /** A player's own inventory with the selected hotbar slot. */
    static final class OfPlayer extends StandInInventory implements PlayerInventory {

        private int heldSlot;

        OfPlayer() {
            super(null, 41, "Crafting");
        }

        @Override
        public int getHeldItemSlot() {
            return heldSlot;
        }

        @Override
        public void setHeldItemSlot(int slot) {
            if (slot < 0 || slot > 8) {
                throw new IllegalArgumentException("Slot is not between 0 and 8 inclusive");
            }
            this.heldSlot = slot;
        }
    }
}
