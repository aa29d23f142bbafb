// Stand-in of the Paper server: a player who is online.
package org.bukkit.entity;

import com.destroystokyo.paper.profile.PlayerProfile;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.WeatherType;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.Plugin;

public interface Player extends HumanEntity, OfflinePlayer, CommandSender {

    @Override
    String getName();

    @Override
    boolean isOp();

    String getLocale();

    PlayerProfile getPlayerProfile();

    void setPlayerProfile(PlayerProfile profile);

    WeatherType getPlayerWeather();

    void setPlayerWeather(WeatherType type);

    void resetPlayerWeather();

    float getFlySpeed();

    void setFlySpeed(float value);

    int getLevel();

    void setLevel(int level);

    float getExp();

    void setExp(float exp);

    void updateInventory();

    boolean canSee(Player player);

    void hidePlayer(Plugin plugin, Player player);

    void showPlayer(Plugin plugin, Player player);

    @Deprecated
    void hidePlayer(Player player);

    @Deprecated
    void showPlayer(Player player);

    void hideEntity(Plugin plugin, Entity entity);

    void showEntity(Plugin plugin, Entity entity);

    Spigot spigot();

    /** Spigot's additions to the player. */
    class Spigot {

        public void sendMessage(BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
