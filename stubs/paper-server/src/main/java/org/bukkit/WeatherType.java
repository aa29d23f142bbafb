// Stand-in of the Paper server: weather a player sees.
package org.bukkit;

public enum WeatherType {
    DOWNFALL, CLEAR
}
