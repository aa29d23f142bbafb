// Stand-in of GSit: a player stopped crawling.
package dev.geco.gsit.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class PlayerStopCrawlEvent extends PlayerEvent {

    public PlayerStopCrawlEvent(Player player) {
        super(player);
    }
}
