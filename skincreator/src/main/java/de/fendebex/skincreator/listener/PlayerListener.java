/*
 * Hands player join and quit events to SkinService. The login skin is recorded in a
 * LOWEST-priority handler, so it runs before handlers of higher priority. The main join handling
 * is delayed by five ticks, and quits are passed on at once.
 */
package de.fendebex.skincreator.listener;

import de.fendebex.skincreator.services.SkinService;

import org.bukkit.Bukkit;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

public class PlayerListener implements Listener {

    private final Plugin plugin;
    private final SkinService skinService;

    public PlayerListener(Plugin plugin, SkinService skinService) {
        this.plugin = plugin;
        this.skinService = skinService;
    }

    /**
     * Speichert die Login-Skin *zuerst* (LOWEST).
     */
    @EventHandler(priority = EventPriority.LOWEST)
    public void rememberLoginSkin(PlayerJoinEvent event) {
        skinService.onLogin(event.getPlayer());
    }

    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        // The task keeps a reference to the event. After five ticks it calls onPlayerJoin only if
        // the player is still online.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (event.getPlayer().isOnline()) {
                skinService.onPlayerJoin(event.getPlayer());
            }
        }, 5);
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        skinService.onPlayerQuit(event.getPlayer());
    }
}
