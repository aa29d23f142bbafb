// Stand-in of the Paper server: a game profile with its properties, keyed by property name.
package standin.paper;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class StandInProfile implements PlayerProfile {

    private final UUID id;
    private final String name;
    private Map<String, ProfileProperty> properties = new LinkedHashMap<>();

    StandInProfile(UUID id, String name) {
        this.id = id;
        this.name = name;
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    /** A copy: changes go through setProperty and removeProperty. */
    @Override
    public Set<ProfileProperty> getProperties() {
        // Paper's set writes through to the profile; adding to or removing from this one leaves
        // the profile unchanged.
        return new LinkedHashSet<>(properties.values());
    }

    @Override
    public void setProperty(ProfileProperty property) {
        properties.put(property.getName(), property);
    }

    @Override
    public boolean removeProperty(String name) {
        return properties.remove(name) != null;
    }

    ProfileProperty textures() {
        return properties.get("textures");
    }

    @Override
    public StandInProfile clone() {
        try {
            StandInProfile copy = (StandInProfile) super.clone();
            copy.properties = new LinkedHashMap<>(properties);
            return copy;
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }
}
