// Stand-in of the Paper server: item metadata (display name; the profile of a player head).
package standin.paper;

import com.destroystokyo.paper.profile.PlayerProfile;

import org.bukkit.Material;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;

public class StandInMeta implements ItemMeta, Cloneable {

    String displayName;

    /** New metadata for an item of that type. */
    public static StandInMeta of(Material type) {
        return type == Material.PLAYER_HEAD ? new Skull() : new StandInMeta();
    }

    @Override
    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public StandInMeta copy() {
        try {
            return (StandInMeta) clone();
        } catch (CloneNotSupportedException exception) {
            throw new AssertionError(exception);
        }
    }

    static final class Skull extends StandInMeta implements SkullMeta {

        StandInProfile profile;

        @Override
        public PlayerProfile getPlayerProfile() {
            return profile == null ? null : profile.clone();
        }

        @Override
        public void setPlayerProfile(PlayerProfile profile) {
            this.profile = profile == null ? null : ((StandInProfile) profile).clone();
        }

        @Override
        public StandInMeta copy() {
            Skull copy = (Skull) super.copy();
            copy.profile = profile == null ? null : profile.clone();
            return copy;
        }
    }
}
