/*
 * Forwards each player join and quit event from Bukkit to the SkinService passed in at
 * construction, adding no logic of its own.
 */
package de.fendebex.skincreator.listener;

import de.fendebex.skincreator.services.SkinService;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

public class PlayerListener implements Listener {

    private final SkinService skinService;

    public PlayerListener(SkinService skinService) {
        this.skinService = skinService;
    }

    /**
     * Both handlers run at default priority and pass on only the player object from the event.
     */
    @EventHandler
    public void onPlayerJoin(PlayerJoinEvent event) {
        skinService.onPlayerJoin(event.getPlayer());
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        skinService.onPlayerQuit(event.getPlayer());
    }
}
