// Stand-in of the Paper server: the metadata of a player head.
package org.bukkit.inventory.meta;

import com.destroystokyo.paper.profile.PlayerProfile;

public interface SkullMeta extends ItemMeta {

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);
}
