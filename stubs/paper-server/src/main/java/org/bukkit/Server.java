// Stand-in of the Paper server: the server as bStats reaches it.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;

public interface Server {

    Collection<? extends Player> getOnlinePlayers();
}
