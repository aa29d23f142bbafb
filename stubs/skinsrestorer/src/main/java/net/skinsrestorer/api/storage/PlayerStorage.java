// Stand-in of SkinsRestorer's API: the skins SkinsRestorer knows for players.
package net.skinsrestorer.api.storage;

import java.util.Optional;
import java.util.UUID;

import net.skinsrestorer.api.property.SkinProperty;

public interface PlayerStorage {

    Optional<SkinProperty> getSkinForPlayer(UUID uuid, String playerName, boolean onlineMode);
}
