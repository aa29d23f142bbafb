// Stand-in of the Paper server: takes listeners off the event dispatch.
package org.bukkit.event;

import org.bukkit.Bukkit;

import standin.paper.StandInPluginManager;

public final class HandlerList {

    private HandlerList() {
    }

    public static void unregisterAll(Listener listener) {
        ((StandInPluginManager) Bukkit.getPluginManager()).unregister(handler -> handler.listener() == listener);
    }
}
