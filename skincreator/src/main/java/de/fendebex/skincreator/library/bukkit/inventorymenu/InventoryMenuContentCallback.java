package de.fendebex.skincreator.library.bukkit.inventorymenu;

/**
 * Fills a menu page with the items from start (inclusive) to end (exclusive).
 */
@FunctionalInterface
public interface InventoryMenuContentCallback {

    void run(InventoryMenu menu, int start, int end);
}
