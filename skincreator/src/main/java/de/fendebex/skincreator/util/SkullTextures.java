package de.fendebex.skincreator.util;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.UUID;
import java.util.logging.Level;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Puts a skin's textures on a head item through Paper's profile API.
 */
public final class SkullTextures {

    /** Profile names follow the player-name rules; other skin names are left off the profile. */
    private static final Pattern profileName = Pattern.compile("[A-Za-z0-9_]{1,16}");

    private SkullTextures() {
    }

    /** A failure leaves the head without textures and is logged at FINE. */
    public static void applyTexture(Plugin plugin, SkullMeta meta, UUID id, @Nullable String name, String value,
            @Nullable String signature) {
        try {
            PlayerProfile profile = Bukkit.createProfile(id,
                    name != null && profileName.matcher(name).matches() ? name : null);
            profile.setProperty(new ProfileProperty("textures", value, signature));
            meta.setPlayerProfile(profile);
        } catch (RuntimeException | LinkageError e) {
            plugin.getLogger().log(Level.FINE, e, () -> "Unable to put the textures of skin " + name + " on a head");
        }
    }
}
