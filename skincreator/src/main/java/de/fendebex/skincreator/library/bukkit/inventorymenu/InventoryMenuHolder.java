/*
 * Marks inventories as menu inventories: each menu's inventory is created with a fresh holder that
 * receives the inventory afterwards, and the listener recognises menus by the holder's type alone.
 */
package de.fendebex.skincreator.library.bukkit.inventorymenu;

import java.util.Objects;

import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.jetbrains.annotations.Nullable;

public class InventoryMenuHolder implements InventoryHolder {
    @Nullable
    private Inventory inventory;

    void setInventory(Inventory inventory) {
        this.inventory = inventory;
    }

    @Override
    public Inventory getInventory() {
        return Objects.requireNonNull(this.inventory, "Inventory of menu holder not set yet");
    }

    public static boolean isMenuInventory(Inventory inventory) {
        return inventory != null && inventory.getHolder() instanceof InventoryMenuHolder;
    }
}
