// Stand-in of GSit: an entity stood up from sitting.
package dev.geco.gsit.api.event;

import org.bukkit.entity.Entity;
import org.bukkit.event.Event;

public class EntityStopSitEvent extends Event {

    private final Entity entity;

    public EntityStopSitEvent(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
