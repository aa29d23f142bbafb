/*
 * Refreshes a player's skin one tick after they stop a GSit pose, sit or crawl. A sit that ends
 * for an entity that is not a player is ignored. All three handlers share the delayed refreshSkin
 * helper.
 */
package de.fendebex.skincreator.listener;

import de.fendebex.skincreator.services.SkinService;

import dev.geco.gsit.api.event.EntityStopSitEvent;
import dev.geco.gsit.api.event.PlayerStopCrawlEvent;
import dev.geco.gsit.api.event.PlayerStopPoseEvent;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;

public class GSitListener implements Listener {

    private final Plugin plugin;
    private final SkinService skinService;

    public GSitListener(Plugin plugin, SkinService skinService) {
        this.plugin = plugin;
        this.skinService = skinService;
    }

    @EventHandler
    public void onStandUp(PlayerStopPoseEvent event) {
        refreshSkin(event.getPlayer());
    }

    @EventHandler
    public void onStandUp(EntityStopSitEvent event) {
        if (!(event.getEntity() instanceof Player)) return;
        refreshSkin((Player) event.getEntity());
    }

    @EventHandler
    public void onStandUp(PlayerStopCrawlEvent event) {
        refreshSkin(event.getPlayer());
    }

    private void refreshSkin(Player player) {
        // The one-tick delay runs the refresh after the stand-up has been processed. The online
        // check skips players who leave before the task runs.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline()) {
                skinService.refreshSkin(player);
            }
        }, 1);
    }
}
