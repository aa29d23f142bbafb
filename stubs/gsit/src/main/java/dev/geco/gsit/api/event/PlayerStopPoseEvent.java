// Stand-in of GSit: a player stood up from lying down.
package dev.geco.gsit.api.event;

import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerEvent;

public class PlayerStopPoseEvent extends PlayerEvent {

    public PlayerStopPoseEvent(Player player) {
        super(player);
    }
}
