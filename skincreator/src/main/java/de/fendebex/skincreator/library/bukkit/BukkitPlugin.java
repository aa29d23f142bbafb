/*
 * Adapts a Bukkit JavaPlugin to the shared plugin interface, so common code can read bundled
 * resources, the data folder and the plugin name without touching Bukkit types. It also wraps the
 * Bukkit scheduler in sync and async helpers that register every task under this plugin. Only the
 * immediate runSync and runAsync variants check whether the plugin is enabled. The delayed and
 * repeating variants pass the call straight to the scheduler.
 */
package de.fendebex.skincreator.library.bukkit;

import de.fendebex.skincreator.library.shared.PluginType;
import de.fendebex.skincreator.library.shared.SharedPlugin;

import java.io.File;
import java.io.InputStream;

import org.bukkit.Bukkit;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.java.JavaPluginLoader;

public class BukkitPlugin extends JavaPlugin implements SharedPlugin {

    public BukkitPlugin() {
    }

    /**
     * Forwards an explicit loader, description, data folder and jar file to JavaPlugin instead of
     * letting the plugin loader supply them.
     */
    protected BukkitPlugin(JavaPluginLoader loader, PluginDescriptionFile description, File dataFolder, File file) {
        super(loader, description, dataFolder, file);
    }

    @Override
    public InputStream getSharedResource(String path) {
        return getResource(path);
    }

    @Override
    public File getSharedDataFolder() {
        return getDataFolder();
    }

    @Override
    public String getDescriptionName() {
        return getDescription().getName();
    }

    @Override
    public PluginType getType() {
        return PluginType.BUKKIT;
    }

    public void runSync(Runnable task) {
        // A disabled plugin drops the task instead of queueing it, because the Bukkit scheduler
        // rejects tasks owned by a disabled plugin.
        if (!this.isEnabled()) {
            return;
        }

        Bukkit.getScheduler().runTask(this, task);
    }

    public void runSync(Runnable task, long delay) {
        // Delay and interval are in server ticks. The returned task id is discarded, so these
        // wrappers give no handle for cancelling the task.
        Bukkit.getScheduler().scheduleSyncDelayedTask(this, task, delay);
    }

    public void runSync(Runnable task, long delay, long interval) {
        Bukkit.getScheduler().scheduleSyncRepeatingTask(this, task, delay, interval);
    }

    public void runAsync(Runnable task) {
        if (!this.isEnabled()) {
            return;
        }

        Bukkit.getScheduler().runTaskAsynchronously(this, task);
    }

    public void runAsync(Runnable task, long delay) {
        Bukkit.getScheduler().runTaskLaterAsynchronously(this, task, delay);
    }

    public void runAsync(Runnable task, long delay, long interval) {
        Bukkit.getScheduler().runTaskTimerAsynchronously(this, task, delay, interval);
    }

    public void disable() {
        Bukkit.getPluginManager().disablePlugin(this);
    }

}
