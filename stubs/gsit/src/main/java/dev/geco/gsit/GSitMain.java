// Stand-in of GSit: sit, lay and crawl toggle a player's pose; standing up fires GSit's stop events.
package dev.geco.gsit;

import dev.geco.gsit.api.event.EntityStopSitEvent;
import dev.geco.gsit.api.event.PlayerStopCrawlEvent;
import dev.geco.gsit.api.event.PlayerStopPoseEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.plugin.java.JavaPlugin;

public class GSitMain extends JavaPlugin {

    /** The command (sit, lay or crawl) each posing player is in. */
    private final Map<UUID, String> poses = new ConcurrentHashMap<>();

    @Override
    public void onEnable() {
        for (String name : new String[] {"sit", "lay", "crawl"}) {
            getCommand(name).setExecutor(this::toggle);
        }
    }

    private boolean toggle(CommandSender sender, Command command, String label, String[] args) {
        if (!(sender instanceof Player)) {
            sender.sendMessage("Only players can do that.");
            return true;
        }
        Player player = (Player) sender;
        String pose = poses.remove(player.getUniqueId());
        if (pose == null) {
            poses.put(player.getUniqueId(), command.getName());
            player.sendMessage("You " + command.getName() + ".");
            return true;
        }
        Event event = switch (pose) {
            case "sit" -> new EntityStopSitEvent(player);
            case "lay" -> new PlayerStopPoseEvent(player);
            default -> new PlayerStopCrawlEvent(player);
        };
        Bukkit.getPluginManager().callEvent(event);
        player.sendMessage("You stand up.");
        return true;
    }
}
