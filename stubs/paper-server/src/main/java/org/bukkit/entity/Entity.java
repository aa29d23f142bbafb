// Stand-in of the Paper server: an entity in a world.
package org.bukkit.entity;

import java.util.List;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public interface Entity {

    UUID getUniqueId();

    String getName();

    int getEntityId();

    World getWorld();

    Location getLocation();

    boolean teleport(Location location);

    boolean isValid();

    boolean isDead();

    boolean hasMetadata(String key);

    Entity getVehicle();

    boolean leaveVehicle();

    List<Entity> getPassengers();

    boolean addPassenger(Entity passenger);

    boolean removePassenger(Entity passenger);
}
