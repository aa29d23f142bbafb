// Stand-in of PlaceholderAPI: the placeholder call SkinCreator makes; no placeholders are known, so the text stays.
package me.clip.placeholderapi;

import org.bukkit.OfflinePlayer;

public final class PlaceholderAPI {

    private PlaceholderAPI() {
    }

    public static String setPlaceholders(OfflinePlayer player, String text) {
        return text;
    }
}
