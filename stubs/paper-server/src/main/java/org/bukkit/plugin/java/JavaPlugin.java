// Stand-in of the Paper server: base class of a jar plug-in (data folder, config, resources, logger).
package org.bukkit.plugin.java;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;

import standin.paper.PluginClassLoader;
import standin.paper.StandInServer;

public abstract class JavaPlugin implements Plugin {

    private PluginDescriptionFile description;
    private File dataFolder;
    private File file;
    private Logger logger;
    private File configFile;
    private FileConfiguration config;
    private boolean enabled;

    /** For a plug-in the server loads: its class loader knows the plug-in's description and files. */
    public JavaPlugin() {
        if (!(getClass().getClassLoader() instanceof PluginClassLoader)) {
            throw new IllegalStateException("JavaPlugin requires " + PluginClassLoader.class.getName());
        }
        PluginClassLoader loader = (PluginClassLoader) getClass().getClassLoader();
        init(loader.getDescription(), loader.getDataFolder(), loader.getFile());
        loader.setPlugin(this);
    }

    /**
     * The loader argument is ignored and no class loader check is made, while Paper throws
     * IllegalStateException here for a class that its plug-in class loader loaded. A plug-in built
     * this way is never handed to a loader, so getPlugin cannot find it.
     */
    protected JavaPlugin(JavaPluginLoader loader, PluginDescriptionFile description, File dataFolder, File file) {
        init(description, dataFolder, file);
    }

    private void init(PluginDescriptionFile description, File dataFolder, File file) {
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.configFile = new File(dataFolder, "config.yml");
        this.logger = new Logger(description.getName(), null) {
        };
        this.logger.setParent(Logger.getLogger(""));
    }

    /** The loaded plug-in whose main class is clazz. */
    public static <T extends JavaPlugin> T getPlugin(Class<T> clazz) {
        if (!(clazz.getClassLoader() instanceof PluginClassLoader)) {
            throw new IllegalArgumentException(clazz + " is not provided by a plug-in");
        }
        JavaPlugin plugin = ((PluginClassLoader) clazz.getClassLoader()).getPlugin();
        if (!clazz.isInstance(plugin)) {
            throw new IllegalStateException("No plug-in of " + clazz);
        }
        return clazz.cast(plugin);
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    protected final void setEnabled(boolean enabled) {
        if (this.enabled != enabled) {
            this.enabled = enabled;
            if (enabled) {
                onEnable();
            } else {
                onDisable();
            }
        }
    }

    @Override
    public final boolean isEnabled() {
        return enabled;
    }

    @Override
    public final String getName() {
        return description.getName();
    }

    @Override
    public final PluginDescriptionFile getDescription() {
        return description;
    }

    @Override
    public final File getDataFolder() {
        return dataFolder;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    /** The command of that name or alias declared in this plug-in's plugin.yml, or null. */
    public PluginCommand getCommand(String name) {
        StandInServer server = (StandInServer) Bukkit.getServer();
        // The name is looked up exactly as given. Paper lowercases it and, when that finds nothing
        // of this plug-in, tries again under the plug-in's name as a prefix. With no server the
        // result here is null.
        PluginCommand command = server == null ? null : server.getPluginCommand(name);
        return command != null && command.getPlugin() == this ? command : null;
    }

    public FileConfiguration getConfig() {
        if (config == null) {
            reloadConfig();
        }
        return config;
    }

    /** Reads config.yml from the data folder, with the jar's config.yml as defaults. */
    public void reloadConfig() {
        YamlConfiguration loaded = YamlConfiguration.loadConfiguration(configFile);
        InputStream defaults = getResource("config.yml");
        if (defaults != null) {
            loaded.setDefaults(YamlConfiguration.loadConfiguration(new InputStreamReader(defaults, StandardCharsets.UTF_8)));
        }
        this.config = loaded;
    }

    public void saveConfig() {
        try {
            getConfig().save(configFile);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save config to " + configFile, exception);
        }
    }

    public void saveDefaultConfig() {
        if (!configFile.exists()) {
            saveResource("config.yml", false);
        }
    }

    /** Copies the jar's resource into the data folder; an existing file is kept unless replace. */
    public void saveResource(String resourcePath, boolean replace) {
        String path = resourcePath.replace('\\', '/');
        InputStream in = getResource(path);
        if (in == null) {
            throw new IllegalArgumentException("The embedded resource '" + path + "' cannot be found in " + file);
        }
        File out = new File(dataFolder, path);
        try (InputStream stream = in) {
            Files.createDirectories(out.getAbsoluteFile().getParentFile().toPath());
            if (out.exists() && !replace) {
                logger.log(Level.WARNING, "Could not save " + out.getName() + " to " + out + " because " + out.getName() + " already exists.");
                return;
            }
            Files.copy(stream, out.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException exception) {
            logger.log(Level.SEVERE, "Could not save " + out.getName() + " to " + out, exception);
        }
    }

    /** The resource from this plug-in's own jar (or classes folder), or null. */
    public InputStream getResource(String filename) {
        try {
            if (file.isDirectory()) {
                File resource = new File(file, filename);
                return resource.isFile() ? new ByteArrayInputStream(Files.readAllBytes(resource.toPath())) : null;
            }
            try (JarFile jar = new JarFile(file)) {
                ZipEntry entry = jar.getEntry(filename);
                if (entry == null) {
                    return null;
                }
                try (InputStream in = jar.getInputStream(entry)) {
                    return new ByteArrayInputStream(in.readAllBytes());
                }
            }
        } catch (IOException exception) {
            return null;
        }
    }
}
