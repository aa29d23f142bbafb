// Stand-in of the Paper server: the loaded plug-ins, enabling and disabling them, and the event dispatch.
package standin.paper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;
import java.util.logging.Level;

import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public final class StandInPluginManager implements PluginManager {

    /** One @EventHandler method of a registered listener. */
    public record RegisteredHandler(Listener listener, Plugin plugin, Method method, Class<?> type,
                                    EventPriority priority, boolean ignoreCancelled) {
    }

    private final StandInServer server;
    private final Map<String, JavaPlugin> plugins = new LinkedHashMap<>();
    private final List<RegisteredHandler> handlers = new CopyOnWriteArrayList<>();

    StandInPluginManager(StandInServer server) {
        this.server = server;
    }

    void add(JavaPlugin plugin) {
        plugins.put(plugin.getName(), plugin);
    }

    List<JavaPlugin> plugins() {
        return new ArrayList<>(plugins.values());
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    @Override
    public boolean isPluginEnabled(String name) {
        Plugin plugin = plugins.get(name);
        return plugin != null && plugin.isEnabled();
    }

    void enablePlugin(JavaPlugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            setEnabled(plugin, true);
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", throwable);
            disablePlugin(plugin);
        }
    }

    /**
     * No PluginDisableEvent is fired and only queued main-thread tasks and event handlers are
     * dropped, whereas Bukkit fires that event and also unregisters the plug-in's services and
     * messaging channels.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName() + " v" + plugin.getDescription().getVersion());
        try {
            setEnabled((JavaPlugin) plugin, false);
        } catch (Throwable throwable) {
            server.getLogger().log(Level.SEVERE, "Error occurred while disabling " + plugin.getName(), throwable);
        }
        server.scheduler.cancelTasks(plugin);
        unregister(handler -> handler.plugin() == plugin);
    }

    private static void setEnabled(JavaPlugin plugin, boolean enabled) throws Throwable {
        Method method = JavaPlugin.class.getDeclaredMethod("setEnabled", boolean.class);
        method.setAccessible(true);
        try {
            method.invoke(plugin, enabled);
        } catch (InvocationTargetException exception) {
            throw exception.getCause();
        }
    }

    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        if (!plugin.isEnabled()) {
            // Bukkit throws IllegalPluginAccessException here, which does not extend
            // IllegalStateException, so a catch written for one type misses the other.
            throw new IllegalStateException("Plugin attempted to register " + listener + " while not enabled");
        }
        Set<Method> methods = new LinkedHashSet<>(Arrays.asList(listener.getClass().getMethods()));
        methods.addAll(Arrays.asList(listener.getClass().getDeclaredMethods()));
        for (Method method : methods) {
            EventHandler annotation = method.getAnnotation(EventHandler.class);
            if (annotation == null || method.isBridge() || method.isSynthetic() || method.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(method.getParameterTypes()[0])) {
                continue;
            }
            method.setAccessible(true);
            handlers.add(new RegisteredHandler(listener, plugin, method, method.getParameterTypes()[0],
                    annotation.priority(), annotation.ignoreCancelled()));
        }
    }

    public void unregister(Predicate<RegisteredHandler> which) {
        handlers.removeIf(which);
    }

    /** Runs the handlers of the event's type by priority, LOWEST first, in registration order. */
    @Override
    public void callEvent(Event event) {
        // No thread check is made, whereas Bukkit throws IllegalStateException when an
        // asynchronous event is fired on the main thread or a synchronous one off it.
        List<RegisteredHandler> snapshot = new ArrayList<>(handlers);
        for (EventPriority priority : EventPriority.values()) {
            for (RegisteredHandler handler : snapshot) {
                if (handler.priority() != priority || !handler.type().isInstance(event) || !handler.plugin().isEnabled()) {
                    continue;
                }
                if (handler.ignoreCancelled() && event instanceof Cancellable && ((Cancellable) event).isCancelled()) {
                    continue;
                }
                try {
                    handler.method().invoke(handler.listener(), event);
                } catch (InvocationTargetException exception) {
                    server.getLogger().log(Level.SEVERE, "Could not pass event " + event.getClass().getSimpleName()
                            + " to " + handler.plugin().getName(), exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }
}
