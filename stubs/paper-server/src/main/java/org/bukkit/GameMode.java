// Stand-in of the Paper server: game modes.
package org.bukkit;

public enum GameMode {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public int getValue() {
        return ordinal();
    }
}
