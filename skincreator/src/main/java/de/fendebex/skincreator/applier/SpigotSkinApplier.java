/*
 * Applies skins on servers with neither Paper nor SkinsRestorer. It writes the textures into the
 * profile through GameProfiles and hides and reshows the player for every other viewer. It then
 * asks the optional SpigotSelfRefresher to update the player's own view. After the first failed
 * self refresh the refresher is dropped for good, a warning is logged, and getName reports that
 * players see their own skin only after a rejoin.
 */
package de.fendebex.skincreator.applier;

import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

final class SpigotSkinApplier implements PlayerSkinApplier {

    private final Plugin plugin;
    private final GameProfiles profiles;

    /**
     * Non-final so a failing refresher can be cleared; null means players see their own skin only
     * after a rejoin.
     */
    @Nullable
    private SpigotSelfRefresher selfRefresher;

    SpigotSkinApplier(Plugin plugin, GameProfiles profiles, @Nullable SpigotSelfRefresher selfRefresher) {
        this.plugin = plugin;
        this.profiles = profiles;
        this.selfRefresher = selfRefresher;
    }

    @Override
    public void applySkin(Player player, String value, String signature) {
        try {
            profiles.applyTextures(player, value, signature);
        } catch (ReflectiveOperationException exception) {
            // Wrapped in an unchecked exception because applySkin declares none.
            throw new IllegalStateException("Unable to set the textures on the player's profile", exception);
        }

        for (Player viewer : Bukkit.getOnlinePlayers()) {
            // Viewers that cannot see the target are skipped, since showPlayer would make the
            // target visible to them.
            if (viewer.equals(player) || !viewer.canSee(player)) continue;
            refreshPlayerView(viewer, player);
        }

        // Read once into a local so the null check and the call use the same value.
        SpigotSelfRefresher selfRefresher = this.selfRefresher;
        if (selfRefresher == null) return;

        try {
            selfRefresher.refresh(player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError exception) {
            // Cleared so later calls skip the self refresh instead of failing and logging again.
            this.selfRefresher = null;
            plugin.getLogger().log(Level.WARNING, exception, () -> "Unable to show players their "
                    + "own new skin right away on this server (" + Bukkit.getVersion() + "). They "
                    + "see it after a rejoin; other players see it immediately. Paper or "
                    + "SkinsRestorer show it right away.");
        }
    }

    private void refreshPlayerView(Player viewer, Player target) {
        try {
            viewer.hidePlayer(plugin, target);
            viewer.showPlayer(plugin, target);
        } catch (NoSuchMethodError ignored) {
            // Servers without the plugin overloads only have the deprecated ones
            viewer.hidePlayer(target);
            viewer.showPlayer(target);
        }
    }

    @Override
    public String getName() {
        return selfRefresher != null ? "Spigot" : "Spigot (own skin after rejoin)";
    }
}
