// Stand-in of the Paper server: something that happened, dispatched to listeners.
package org.bukkit.event;

public abstract class Event {
}
