/*
 * Routes clicks in menu inventories to registered actions and keeps per-player menu state.
 * openMenus records players whose menu opened, actions holds the entries InventoryMenu adds per
 * player, inventory and slot, and clickingPlayers limits each player to one pending click. Clicks
 * and drags in an open menu are cancelled, and a matching action runs on a later server tick
 * through the scheduler. Closing, quitting and closeAll drop a player's actions; on close this
 * waits one tick so a menu reopened by paging keeps its new actions.
 */
package de.fendebex.skincreator.library.bukkit.inventorymenu;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

public class InventoryMenuListener implements Listener {
    private final Plugin plugin;
    private final List<InventoryMenuAction> actions = new ArrayList<>();
    private final Map<UUID, Inventory> openMenus = new ConcurrentHashMap<>();
    /**
     * Players with a click action scheduled but not yet started; further clicks from them are
     * ignored until it starts.
     */
    private final Set<UUID> clickingPlayers = ConcurrentHashMap.newKeySet();

    public InventoryMenuListener(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Removes all actions of the given {@link Player} and registers a new base action for the given {@link Inventory}.
     *
     * @param inventory The inventory of the action
     * @param player    The player of the action
     */
    public void replaceActions(Inventory inventory, Player player) {
        this.actions.removeIf(action -> action.getPlayer().equals(player));
        this.actions.add(new InventoryMenuAction(inventory, player));
    }


    public void addAction(InventoryMenuAction action) {
        this.actions.add(action);
    }

    public void removeAction(Inventory inventory, Player player, int slot) {
        // Matches on inventory, slot and player together, so other players' actions for the same
        // slot remain.
        this.actions.removeIf(action -> action.getInventory().equals(inventory) && action.getSlot() == slot && action.getPlayer().equals(player));
    }

    private void removeActionsOf(UUID uuid) {
        this.actions.removeIf(action -> action.getPlayer().getUniqueId().equals(uuid));
    }

    private boolean isMenuOpenFor(HumanEntity player, Inventory inventory) {
        // True when the player has any recorded menu and the given inventory is any menu
        // inventory; the two are not compared with each other.
        return openMenus.containsKey(player.getUniqueId()) && InventoryMenuHolder.isMenuInventory(inventory);
    }

    @EventHandler(priority = EventPriority.MONITOR)
    public void onInventoryOpen(InventoryOpenEvent event) {
        // MONITOR priority together with the cancellation check records only opens that actually
        // go ahead.
        if (!event.isCancelled() && InventoryMenuHolder.isMenuInventory(event.getInventory())) {
            openMenus.put(event.getPlayer().getUniqueId(), event.getInventory());
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryClick(InventoryClickEvent event) {
        final HumanEntity humanEntity = event.getWhoClicked();
        if (!(humanEntity instanceof Player)) return;
        final Player player = (Player) humanEntity;
        final Inventory inventory = event.getInventory();

        if (!isMenuOpenFor(player, inventory)) return;

        // Cancelling comes before the slot check, so while a menu is open, clicks in the player's
        // own inventory and outside the window are cancelled too.
        event.setCancelled(true);

        if (event.getRawSlot() < 0 || event.getRawSlot() >= inventory.getSize()) return;

        int rawSlot = event.getRawSlot();
        // Searches a copy of the action list and takes the first action, in insertion order, for
        // this player, inventory and raw slot.
        final Optional<InventoryMenuAction> actionOpt = new ArrayList<>(this.actions).stream()
                .filter(action -> action.getPlayer().equals(player) &&
                        action.getInventory().equals(inventory) &&
                        action.getSlot() == rawSlot)
                .findFirst();

        if (!actionOpt.isPresent()) return;


        final InventoryMenuAction action = actionOpt.get();

        // add returns false while a click from this player is still waiting to run, so rapid
        // repeated clicks trigger the action once.
        if (!clickingPlayers.add(player.getUniqueId())) return;

        // The action runs in a scheduled task outside this event, which clears the flag first. If
        // scheduling fails, the flag is cleared here so the player is not left blocked.
        if (!runSync(() -> {
            clickingPlayers.remove(player.getUniqueId());
            executeAction(player, action, event);
        })) {
            clickingPlayers.remove(player.getUniqueId());
        }
    }

    private void executeAction(Player player, InventoryMenuAction action, InventoryClickEvent event) {
        // At least a tick has passed, so the player may have left.
        if (!player.isOnline()) return;

        // closeInventory fires onInventoryClose, which removes actions a tick later; here they are
        // removed at once.
        if (action.closesInventory()) {
            player.closeInventory();
            removeActionsOf(player.getUniqueId());
        }

        if (action.getClickHandler() != null) {
            // The handler receives the original click event, which onInventoryClick already
            // cancelled.
            action.getClickHandler().handle(event);
        }
        if (action.getRunnable() != null) {
            action.getRunnable().run();
        }
    }

    private boolean runSync(Runnable runnable) {
        // No task is scheduled for a disabled plugin, and any exception from the scheduler is also
        // reported as false.
        if (!plugin.isEnabled()) return false;

        try {
            Bukkit.getScheduler().runTask(plugin, runnable);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @EventHandler(priority = EventPriority.LOWEST)
    public void onInventoryDrag(InventoryDragEvent event) {
        if (this.isMenuOpenFor(event.getWhoClicked(), event.getInventory())) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        final UUID uuid = event.getPlayer().getUniqueId();

        if (!InventoryMenuHolder.isMenuInventory(event.getInventory())) return;

        // No entry means this close was already handled or the open was never recorded.
        if (openMenus.remove(uuid) == null) return;

        if (!plugin.isEnabled()) {
            removeActionsOf(uuid);
            return;
        }

        try {
            // Removal waits one tick. In goToPage, openInventory closes the old menu, so this
            // handler removes the entry, and the following open event records the new one. The
            // task then finds the key again and keeps the freshly registered actions.
            Bukkit.getScheduler().runTask(plugin, () -> {
                if (!openMenus.containsKey(uuid))
                    removeActionsOf(uuid);
            });
        } catch (Exception e) {
            removeActionsOf(uuid);
        }

    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // Clears all three stores so no state remains for a player who left.
        this.openMenus.remove(event.getPlayer().getUniqueId());

        this.clickingPlayers.remove(event.getPlayer().getUniqueId());

        this.removeActionsOf(event.getPlayer().getUniqueId());
    }

    public void closeAll() {
        // Players are collected from a snapshot of the actions. Only those with a recorded open
        // menu are closed, which fires onInventoryClose before everything is cleared.
        List<Player> players = new ArrayList<>();
        for (InventoryMenuAction action : new ArrayList<>(this.actions)) {
            if (!players.contains(action.getPlayer())) {
                players.add(action.getPlayer());
            }
        }

        for (Player player : players) {
            if (this.openMenus.containsKey(player.getUniqueId())) {
                player.closeInventory();
            }
        }

        this.actions.clear();
        this.openMenus.clear();
        this.clickingPlayers.clear();
    }
}
