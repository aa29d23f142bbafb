// Stand-in of the Paper server: the class loader of one plug-in jar, which also finds the other plug-ins' classes.
package standin.paper;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.List;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginClassLoader extends URLClassLoader {

    static {
        registerAsParallelCapable();
    }

    private final PluginDescriptionFile description;
    private final File dataFolder;
    private final File file;
    private final List<PluginClassLoader> loaders;
    private volatile JavaPlugin plugin;

    PluginClassLoader(File file, PluginDescriptionFile description, File dataFolder, List<PluginClassLoader> loaders) throws IOException {
        super(new URL[] {file.toURI().toURL()}, PluginClassLoader.class.getClassLoader());
        this.description = description;
        this.dataFolder = dataFolder;
        this.file = file;
        this.loaders = loaders;
    }

    public PluginDescriptionFile getDescription() {
        return description;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    public File getFile() {
        return file;
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    /** Called by JavaPlugin's constructor. */
    public void setPlugin(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        try {
            return findOwnClass(name);
        } catch (ClassNotFoundException notOwn) {
            for (PluginClassLoader other : loaders) {
                if (other != this) {
                    try {
                        return other.findOwnClass(name);
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            throw notOwn;
        }
    }

    private Class<?> findOwnClass(String name) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            return loaded != null ? loaded : super.findClass(name);
        }
    }

    /** Resources come from the plug-in's own jar only. */
    @Override
    public URL getResource(String name) {
        return findResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        return findResources(name);
    }
}
