// Stand-in of the Paper server: the order in which handlers see an event (LOWEST first).
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
