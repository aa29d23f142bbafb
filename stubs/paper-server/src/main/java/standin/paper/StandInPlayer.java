// Stand-in of the Paper server: an online player, whose messages, menus and skin changes are printed.
package standin.paper;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.WeatherType;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.inventory.InventoryOpenEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.plugin.Plugin;

final class StandInPlayer implements Player {

    private static final AtomicInteger ENTITY_IDS = new AtomicInteger();

    private final StandInServer server;
    private final int entityId = ENTITY_IDS.incrementAndGet();
    private final StandInInventory.OfPlayer inventory = new StandInInventory.OfPlayer();
    private final List<Entity> passengers = new ArrayList<>();
    private final Set<UUID> hidden = new HashSet<>();
    private final Spigot spigot = new Spigot() {
        @Override
        public void sendMessage(BaseComponent... components) {
            server.print("[" + getName() + "] " + StandInServer.render(components));
        }
    };
    private StandInProfile profile;
    private volatile boolean online = true;
    private volatile Inventory openInventory;
    private Location location;
    private Entity vehicle;
    private WeatherType weather;
    private float flySpeed = 0.1f;
    private int level;
    private float exp;

    StandInPlayer(StandInServer server, StandInProfile profile) {
        this.server = server;
        this.profile = profile;
        this.location = new Location(server.world, 0, 64, 0);
    }

    void setOffline() {
        online = false;
    }

    Inventory openInventory() {
        return openInventory;
    }

    @Override
    public UUID getUniqueId() {
        return profile.getId();
    }

    @Override
    public String getName() {
        return profile.getName();
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public boolean isOp() {
        return server.isOp(getName());
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(isOp(), permission);
    }

    @Override
    public boolean isPermissionSet(String permission) {
        return server.isPermissionSet(isOp(), permission);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + getName() + "] " + message);
    }

    @Override
    public Spigot spigot() {
        return spigot;
    }

    @Override
    public String getLocale() {
        // Always en_us in this stub. Paper reports the locale the client chose.
        return "en_us";
    }

    @Override
    public PlayerProfile getPlayerProfile() {
        return profile.clone();
    }

    /** Takes the profile over; a changed textures property is printed. */
    @Override
    public void setPlayerProfile(PlayerProfile newProfile) {
        ProfileProperty before = profile.textures();
        profile = ((StandInProfile) newProfile).clone();
        ProfileProperty after = profile.textures();
        if (!Objects.equals(before, after)) {
            server.print("[" + getName() + "] " + (after == null ? "textures none" : "textures " + after.getValue() + " " + after.getSignature()));
        }
    }

    @Override
    public void openInventory(Inventory inventory) {
        InventoryOpenEvent event = new InventoryOpenEvent(this, inventory);
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) {
            return;
        }
        if (openInventory != null) {
            closeInventory();
        }
        openInventory = inventory;
        server.printInventory(getName(), (StandInInventory) inventory);
    }

    @Override
    public void closeInventory() {
        Inventory open = openInventory;
        if (open != null) {
            openInventory = null;
            server.getPluginManager().callEvent(new InventoryCloseEvent(this, open));
        }
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public GameMode getGameMode() {
        // Always survival here, while Paper reports the player's actual game mode.
        return GameMode.SURVIVAL;
    }

    @Override
    public boolean isSleeping() {
        return false;
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location;
    }

    @Override
    public boolean teleport(Location location) {
        // This stub fires no teleport event and always succeeds, whereas Paper fires
        // PlayerTeleportEvent, which listeners may cancel.
        this.location = location;
        return true;
    }

    @Override
    public boolean isValid() {
        return online;
    }

    @Override
    public boolean isDead() {
        return false;
    }

    /** Players of the stand-in carry no metadata. */
    @Override
    public boolean hasMetadata(String key) {
        return false;
    }

    @Override
    public Entity getVehicle() {
        return vehicle;
    }

    @Override
    public boolean leaveVehicle() {
        return vehicle != null && vehicle.removePassenger(this);
    }

    @Override
    public List<Entity> getPassengers() {
        return new ArrayList<>(passengers);
    }

    @Override
    public boolean addPassenger(Entity passenger) {
        // Only a StandInPlayer that is not already riding can mount, and mounting this player on
        // itself gives false. Paper takes any entity and throws when asked to mount an entity on
        // itself.
        if (passenger == this || !(passenger instanceof StandInPlayer) || passenger.getVehicle() != null) {
            return false;
        }
        passengers.add(passenger);
        ((StandInPlayer) passenger).vehicle = this;
        return true;
    }

    @Override
    public boolean removePassenger(Entity passenger) {
        if (!passengers.remove(passenger)) {
            return false;
        }
        ((StandInPlayer) passenger).vehicle = null;
        return true;
    }

    /** Nothing to resend: the stand-in has no client. */
    @Override
    public void updateInventory() {
    }

    @Override
    public boolean canSee(Player player) {
        return !hidden.contains(player.getUniqueId());
    }

    @Override
    public void hidePlayer(Plugin plugin, Player player) {
        hideEntity(plugin, player);
    }

    @Override
    public void showPlayer(Plugin plugin, Player player) {
        showEntity(plugin, player);
    }

    @Override
    public void hidePlayer(Player player) {
        hideEntity(null, player);
    }

    @Override
    public void showPlayer(Player player) {
        showEntity(null, player);
    }

    @Override
    public void hideEntity(Plugin plugin, Entity entity) {
        // The plugin is ignored, so one showEntity call from any plug-in reveals the entity again.
        // Paper keeps hides per plug-in and shows the entity only after every plug-in that hid it
        // has shown it.
        hidden.add(entity.getUniqueId());
    }

    @Override
    public void showEntity(Plugin plugin, Entity entity) {
        hidden.remove(entity.getUniqueId());
    }

    @Override
    public WeatherType getPlayerWeather() {
        return weather;
    }

    @Override
    public void setPlayerWeather(WeatherType type) {
        this.weather = type;
    }

    @Override
    public void resetPlayerWeather() {
        this.weather = null;
    }

    @Override
    public float getFlySpeed() {
        return flySpeed;
    }

    @Override
    public void setFlySpeed(float value) {
        // Any value is stored here. Paper throws IllegalArgumentException for a speed outside -1
        // to 1.
        this.flySpeed = value;
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        this.level = level;
    }

    @Override
    public float getExp() {
        return exp;
    }

    @Override
    public void setExp(float exp) {
        this.exp = exp;
    }

    @Override
    public String toString() {
        return "StandInPlayer{name=" + getName() + "}";
    }
}
