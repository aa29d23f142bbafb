// Stand-in of the Paper server: world generator types.
package org.bukkit;

public enum WorldType {
    NORMAL("DEFAULT"), FLAT("FLAT");

    private final String name;

    WorldType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
