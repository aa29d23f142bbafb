/*
 * Connects the plugin to the SkinsRestorer API in both directions. Applying hands value and
 * signature to SkinsRestorer's own applier. fetchSkin reads a stored skin from SkinsRestorer and
 * converts it to the plugin's SkinProperty named "textures". create can throw when the API is not
 * ready, which SkinAppliers.create catches.
 */
package de.fendebex.skincreator.applier;

import java.util.UUID;

import net.skinsrestorer.api.SkinsRestorerProvider;
import net.skinsrestorer.api.property.SkinApplier;
import net.skinsrestorer.api.property.SkinProperty;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

final class SkinsRestorerSkinApplier implements PlayerSkinApplier {

    /**
     * Fetched once in create, typed to Bukkit's Player.
     */
    private final SkinApplier<Player> applier;

    private SkinsRestorerSkinApplier(SkinApplier<Player> applier) {
        this.applier = applier;
    }

    static SkinsRestorerSkinApplier create() {
        return new SkinsRestorerSkinApplier(SkinsRestorerProvider.get().getSkinApplier(Player.class));
    }

    @Override
    public void applySkin(Player player, String value, String signature) {
        // Value and signature are wrapped in SkinsRestorer's own property type.
        applier.applySkin(player, SkinProperty.of(value, signature));
    }

    @Override
    public String getName() {
        return "SkinsRestorer";
    }

    /**
     * The player's skin from SkinsRestorer's player storage, or null if it has none.
     */
    @Nullable
    static de.fendebex.skincreator.entities.SkinProperty fetchSkin(UUID uuid, String name, boolean persistent) {
        // An empty Optional from the player storage becomes null; persistent is passed through
        // unchanged.
        return SkinsRestorerProvider.get().getPlayerStorage().getSkinForPlayer(uuid, name, persistent)
                .map(property -> new de.fendebex.skincreator.entities.SkinProperty("textures",
                        property.getValue(), property.getSignature()))
                .orElse(null);
    }
}
