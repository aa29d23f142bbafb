// Stand-in of the Paper server: a player dragged items across the open inventory view.
package org.bukkit.event.inventory;

import org.bukkit.entity.HumanEntity;
import org.bukkit.event.Cancellable;
import org.bukkit.inventory.Inventory;

public class InventoryDragEvent extends InventoryEvent implements Cancellable {

    private final HumanEntity whoClicked;
    private boolean cancelled;

    /**
     * This stub keeps no dragged slots or new items, which Paper's event carries.
     */
    public InventoryDragEvent(HumanEntity whoClicked, Inventory inventory) {
        super(inventory);
        this.whoClicked = whoClicked;
    }

    public HumanEntity getWhoClicked() {
        return whoClicked;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancel) {
        this.cancelled = cancel;
    }
}
