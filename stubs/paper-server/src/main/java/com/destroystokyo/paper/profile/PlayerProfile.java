// Stand-in of the Paper server: a game profile (id, name and properties such as textures).
package com.destroystokyo.paper.profile;

import java.util.Set;
import java.util.UUID;

public interface PlayerProfile extends Cloneable {

    UUID getId();

    String getName();

    Set<ProfileProperty> getProperties();

    void setProperty(ProfileProperty property);

    boolean removeProperty(String name);

    PlayerProfile clone();
}
