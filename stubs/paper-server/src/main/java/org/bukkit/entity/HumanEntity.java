// Stand-in of the Paper server: a human entity with inventories.
package org.bukkit.entity;

import org.bukkit.GameMode;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;

public interface HumanEntity extends Entity {

    PlayerInventory getInventory();

    GameMode getGameMode();

    boolean isSleeping();

    void openInventory(Inventory inventory);

    void closeInventory();
}
