// Stand-in of the Paper server: the item types the plug-in uses.
package org.bukkit;

public enum Material {
    PAPER, PLAYER_HEAD, GRAY_DYE;

    /** The material of that exact name, or null. */
    public static Material getMaterial(String name) {
        for (Material material : values()) {
            if (material.name().equals(name)) {
                return material;
            }
        }
        return null;
    }
}
