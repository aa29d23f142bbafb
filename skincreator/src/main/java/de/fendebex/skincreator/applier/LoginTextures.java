package de.fendebex.skincreator.applier;

import com.destroystokyo.paper.profile.ProfileProperty;

import de.fendebex.skincreator.entities.SkinProperty;

import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Reads the signed textures out of the player's current profile: through Paper's profile API on
 * Paper, through the reflective {@link GameProfiles} access everywhere else. A failed lookup of
 * the reflective access is remembered and not retried.
 */
public final class LoginTextures {

    @Nullable
    private static volatile GameProfiles gameProfiles;
    private static volatile boolean profileLookupFailed;

    private LoginTextures() {
    }

    @Nullable
    public static SkinProperty getTextures(Player player) {
        try {
            if (PaperSkinApplier.isAvailable()) {
                for (ProfileProperty property : player.getPlayerProfile().getProperties()) {
                    // Only signed textures count; an unsigned property is skipped.
                    if ("textures".equals(property.getName()) && property.getSignature() != null) {
                        return new SkinProperty("textures", property.getValue(), property.getSignature());
                    }
                }
                return null;
            }

            // The reflective access is created on first use. Concurrent first calls may each
            // create one; the last write is kept.
            GameProfiles profiles = gameProfiles;
            if (profiles == null) {
                if (profileLookupFailed) {
                    return null;
                }
                profiles = GameProfiles.create(player.getClass());
                if (profiles == null) {
                    // Remembered so later calls skip the lookup; it is never retried.
                    profileLookupFailed = true;
                    return null;
                }
                gameProfiles = profiles;
            }
            return profiles.readTextures(player);
        } catch (ReflectiveOperationException | RuntimeException | LinkageError ignored) {
            return null;
        }
    }
}
