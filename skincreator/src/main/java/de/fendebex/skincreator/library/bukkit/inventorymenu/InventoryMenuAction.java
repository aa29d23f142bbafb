package de.fendebex.skincreator.library.bukkit.inventorymenu;

import lombok.Getter;

import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.jetbrains.annotations.Nullable;

/**
 * What a click on a slot of a player's menu does. The base action of a menu has no slot (-1) and
 * does nothing.
 */
@Getter
public class InventoryMenuAction {

    private final Inventory inventory;
    private final Player player;
    private final int slot;
    private final boolean closesInventory;
    @Nullable
    private final Runnable runnable;
    @Nullable
    private ClickHandler clickHandler;

    public InventoryMenuAction(Inventory inventory, Player player) {
        this(inventory, player, -1, false, null);
    }

    public InventoryMenuAction(Inventory inventory, Player player, int slot, boolean closesInventory, @Nullable Runnable runnable) {
        this.inventory = inventory;
        this.player = player;
        this.slot = slot;
        this.closesInventory = closesInventory;
        this.runnable = runnable;
    }

    public boolean closesInventory() {
        return closesInventory;
    }

    /** Handles the click event itself. */
    public interface ClickHandler {
        void handle(InventoryClickEvent event);
    }
}
