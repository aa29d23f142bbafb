package de.fendebex.skincreator.applier;

import de.fendebex.skincreator.entities.SkinProperty;

import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Chooses how skins are applied on this server.
 */
public final class SkinAppliers {

    private SkinAppliers() {
    }

    public static boolean isSkinsRestorerEnabled() {
        return Bukkit.getPluginManager().isPluginEnabled("SkinsRestorer");
    }

    /**
     * Resolves the applier in that order: an installed SkinsRestorer, Paper's profile API, and last
     * the Spigot code path. Null only when neither Paper's API nor CraftBukkit can be used.
     */
    @Nullable
    public static PlayerSkinApplier create(Plugin plugin) {
        if (isSkinsRestorerEnabled()) {
            try {
                return SkinsRestorerSkinApplier.create();
            } catch (RuntimeException | LinkageError exception) {
                // SkinsRestorer is enabled but its API is not usable: fall back to the own appliers.
                plugin.getLogger().log(Level.WARNING,
                        "SkinsRestorer is installed but its API is not available, SkinCreator applies "
                                + "skins itself. Update SkinsRestorer (15+) or remove it.", exception);
            }
        }
        if (PaperSkinApplier.isAvailable()) {
            // Paper's applier always gets the mount handling.
            return new MountSafeSkinApplier(plugin, new PaperSkinApplier());
        }

        // Without a CraftPlayer class the lookup runs on Object and fails, which is reported below.
        GameProfiles profiles = GameProfiles.create(getCraftPlayerClass());
        if (profiles == null) {
            plugin.getLogger().severe("Unable to apply skins on this server (" + Bukkit.getVersion()
                    + "): neither Paper's profile API nor CraftBukkit is available. Install SkinsRestorer.");
            return null;
        }
        // Without a self refresher the Spigot applier still works, but players see their own skin
        // only after a rejoin.
        SpigotSelfRefresher selfRefresher;
        try {
            selfRefresher = SpigotSelfRefresher.create(plugin);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            selfRefresher = null;
            plugin.getLogger().log(Level.WARNING, exception, () -> "Players see their own new "
                    + "skin only after a rejoin on this server (" + Bukkit.getVersion() + "); other "
                    + "players see it immediately. Paper or SkinsRestorer show it right away.");
        }
        SpigotSkinApplier spigot = new SpigotSkinApplier(plugin, profiles, selfRefresher);
        // The mount handling wraps the Spigot applier only when the self refresher is present.
        return selfRefresher != null ? new MountSafeSkinApplier(plugin, spigot) : spigot;
    }

    /**
     * The player's skin through SkinsRestorer, or null without it.
     */
    @Nullable
    public static SkinProperty getSkinFromRestorer(UUID uuid, String name, boolean persistent) {
        // Checked first so SkinsRestorer's API classes are only reached when that plugin is
        // enabled.
        if (!isSkinsRestorerEnabled()) {
            return null;
        }
        return SkinsRestorerSkinApplier.fetchSkin(uuid, name, persistent);
    }

    /**
     * CraftPlayer sits in the entity subpackage of the server class's package: for a server class
     * a.b.CraftServer this loads a.b.entity.CraftPlayer.
     */
    private static Class<?> getCraftPlayerClass() {
        try {
            return Class.forName(Bukkit.getServer().getClass().getPackage().getName()
                    + ".entity.CraftPlayer", false, Bukkit.getServer().getClass().getClassLoader());
        } catch (ClassNotFoundException | LinkageError ignored) {
            return Object.class;
        }
    }
}
