// Stand-in of SkinsRestorer's API: the entry point handed out by SkinsRestorerProvider.
package net.skinsrestorer.api;

import net.skinsrestorer.api.property.SkinApplier;
import net.skinsrestorer.api.storage.PlayerStorage;

public interface SkinsRestorer {

    <P> SkinApplier<P> getSkinApplier(Class<P> playerClass);

    PlayerStorage getPlayerStorage();
}
