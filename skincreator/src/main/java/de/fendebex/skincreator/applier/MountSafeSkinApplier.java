/*
 * Wraps another applier so a skin change does not leave a player stuck on or under other entities.
 * With nothing to dismount it calls the delegate directly. Otherwise it dismounts the player and
 * takes the passengers off, applies the skin, and schedules restoreMounts two ticks later on the
 * scheduler. That restore is scheduled on the failure path too, before the error is rethrown.
 * restoreMounts checks each entity's state again at that later time before putting it back.
 */
package de.fendebex.skincreator.applier;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Applies the skin while the player is mounted or carries passengers: takes the player off the
 * vehicle and the passengers off the player, applies the skin, and puts vehicle and passengers
 * back two ticks later.
 */
final class MountSafeSkinApplier implements PlayerSkinApplier {

    private final Plugin plugin;
    private final PlayerSkinApplier delegate;

    MountSafeSkinApplier(Plugin plugin, PlayerSkinApplier delegate) {
        this.plugin = plugin;
        this.delegate = delegate;
    }

    @Override
    public void applySkin(Player player, String value, String signature) {
        Entity vehicle = player.getVehicle();
        // A copy, so removing passengers below does not change the list being iterated.
        List<Entity> passengers = new ArrayList<>(player.getPassengers());
        if (vehicle == null && passengers.isEmpty()) {
            delegate.applySkin(player, value, signature);
            return;
        }

        // If leaveVehicle returns false the player is still riding; the vehicle is then only
        // refreshed later, not remounted.
        boolean leftVehicle = vehicle != null && player.leaveVehicle();
        List<Entity> tracked = new ArrayList<>();
        for (Entity passenger : passengers) {
            // Only passengers that were actually removed are tracked for re-adding.
            if (player.removePassenger(passenger)) {
                tracked.add(passenger);
            }
        }

        Entity remountVehicle;
        Entity refreshVehicle;
        try {
            delegate.applySkin(player, value, signature);
            remountVehicle = leftVehicle ? vehicle : null;
            refreshVehicle = vehicle != null && !leftVehicle ? vehicle : null;
        } catch (Throwable throwable) {
            // Restore the mounts even if applying failed, then rethrow.
            Entity failedRemount = leftVehicle ? vehicle : null;
            Entity failedRefresh = vehicle != null && !leftVehicle ? vehicle : null;
            Bukkit.getScheduler().runTaskLater(plugin,
                    () -> restoreMounts(player, failedRemount, failedRefresh, tracked), 2L);
            // Precise rethrow lets the caught Throwable be thrown without declaring it, since the
            // try block throws no checked exception.
            throw throwable;
        }
        Bukkit.getScheduler().runTaskLater(plugin,
                () -> restoreMounts(player, remountVehicle, refreshVehicle, tracked), 2L);
    }

    private void restoreMounts(Player player, @Nullable Entity remountVehicle,
                               @Nullable Entity refreshVehicle, List<Entity> tracked) {
        // A player who left within the two ticks gets nothing restored.
        if (!player.isOnline()) {
            return;
        }
        if (remountVehicle != null && canRemount(player, remountVehicle)) {
            remountVehicle.addPassenger(player);
        }
        // Refreshed only while the player still rides that same vehicle.
        if (refreshVehicle != null && refreshVehicle.equals(player.getVehicle())) {
            refreshEntity(player, refreshVehicle);
        }
        for (Entity passenger : tracked) {
            // Re-added only if the passenger still exists, rides nothing else and is in the
            // player's world.
            if (passenger.isValid() && passenger.getVehicle() == null
                    && passenger.getWorld().equals(player.getWorld())) {
                player.addPassenger(passenger);
            }
        }
    }

    private static boolean canRemount(Player player, Entity vehicle) {
        // 64.0 is a squared distance: a vehicle 8 blocks away passes (64 ≤ 64), one 9 blocks away
        // fails (81).
        return vehicle.isValid() && player.getVehicle() == null && !player.isDead()
                && vehicle.getWorld().equals(player.getWorld())
                && vehicle.getLocation().distanceSquared(player.getLocation()) <= 64.0;
    }

    /**
     * Hides and shows the vehicle again for the player; skipped where the server does not support it.
     */
    private void refreshEntity(Player player, Entity vehicle) {
        // Hiding and then showing the vehicle makes the player's client receive it afresh.
        try {
            player.hideEntity(plugin, vehicle);
            player.showEntity(plugin, vehicle);
        } catch (NoSuchMethodError | UnsupportedOperationException ignored) {
        }
    }

    @Override
    public String getName() {
        return delegate.getName();
    }
}
