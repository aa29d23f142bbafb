// Stand-in of the Paper server: loads the plug-ins, runs console lines, holds the players and prints all output.
package standin.paper;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.jar.JarFile;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.chat.hover.content.Content;
import net.md_5.bungee.api.chat.hover.content.Text;

import org.bukkit.Bukkit;
import org.bukkit.Difficulty;
import org.bukkit.NamespacedKey;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.WorldType;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.LoaderOptions;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.constructor.SafeConstructor;

public final class StandInServer implements Server {

    private final File dir;
    private final Consumer<String> output;
    private final boolean onlineMode;
    private final Handler logHandler;
    final StandInScheduler scheduler;
    private final StandInPluginManager pluginManager = new StandInPluginManager(this);
    private final List<PluginClassLoader> loaders = new CopyOnWriteArrayList<>();
    private final Map<String, PluginCommand> commands = new LinkedHashMap<>();
    private final Map<String, String> permissionDefaults = new HashMap<>();
    private final Map<String, Map<String, Boolean>> permissionChildren = new HashMap<>();
    private final Set<String> ops = Collections.synchronizedSet(new HashSet<>());
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private volatile boolean stopped;

    /**
     * The name, environment, seed, world type and difficulty are fixed values, whereas a Paper
     * world reports its own, such as the seed it was generated from.
     */
    final World world = new World() {
        @Override
        public String getName() {
            return "world";
        }

        @Override
        public Environment getEnvironment() {
            return Environment.NORMAL;
        }

        @Override
        public long getSeed() {
            return 0;
        }

        @Override
        public WorldType getWorldType() {
            return WorldType.NORMAL;
        }

        @Override
        public Difficulty getDifficulty() {
            return Difficulty.NORMAL;
        }
    };

    private final ConsoleCommandSender console = new ConsoleCommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public void sendMessage(String message) {
            print("[console] " + message);
        }

        @Override
        public boolean isOp() {
            return true;
        }

        @Override
        public boolean hasPermission(String permission) {
            return StandInServer.this.hasPermission(true, permission);
        }

        @Override
        public boolean isPermissionSet(String permission) {
            return StandInServer.this.isPermissionSet(true, permission);
        }
    };

    private StandInServer(File dir, Consumer<String> output) throws IOException {
        this.dir = dir;
        this.output = output;
        Properties properties = new Properties();
        File propertiesFile = new File(dir, "server.properties");
        if (propertiesFile.isFile()) {
            try (FileReader reader = new FileReader(propertiesFile, StandardCharsets.UTF_8)) {
                properties.load(reader);
            }
        }
        this.onlineMode = Boolean.parseBoolean(properties.getProperty("online-mode", "true").trim());
        SimpleFormatter formatter = new SimpleFormatter();
        this.logHandler = new Handler() {
            @Override
            public void publish(LogRecord record) {
                print("[log] " + record.getLevel().getName() + " [" + record.getLoggerName() + "] " + formatter.formatMessage(record)
                        + (record.getThrown() != null ? "  " + record.getThrown() : ""));
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        };
        logHandler.setLevel(Level.ALL);
        Logger.getLogger("").addHandler(logHandler);
        this.scheduler = new StandInScheduler(this);
    }

    /**
     * Creates serverDir/plugins if missing, loads and enables every plug-in jar in it and returns once all are
     * enabled; every output line goes to output.
     */
    public static StandInServer start(File serverDir, Consumer<String> output) {
        StandInServer server;
        try {
            server = new StandInServer(serverDir, output);
        } catch (IOException exception) {
            throw new IllegalStateException("Cannot read server.properties", exception);
        }
        Bukkit.setServer(server);
        server.scheduler.runOnMain(server::loadPlugins);
        server.getLogger().info("Done: " + server.pluginManager.plugins().size() + " plug-ins, online-mode=" + server.onlineMode);
        return server;
    }

    /** Runs one console line on the main thread and returns when it has run. */
    public void console(String line) {
        if (line.trim().equals("stop")) {
            stop();
        } else if (!stopped && !line.isBlank()) {
            scheduler.runOnMain(() -> handle(line.stripLeading()));
        }
    }

    /** Disables all plug-ins (reverse order), stops the main thread and the async pool; idempotent. */
    public void stop() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
        }
        scheduler.runOnMain(() -> {
            List<JavaPlugin> plugins = pluginManager.plugins();
            Collections.reverse(plugins);
            plugins.forEach(pluginManager::disablePlugin);
        });
        scheduler.shutdown();
        for (PluginClassLoader loader : loaders) {
            try {
                loader.close();
            } catch (IOException ignored) {
            }
        }
        Logger.getLogger("").removeHandler(logHandler);
    }

    boolean isStopped() {
        return stopped;
    }

    void print(String line) {
        output.accept(line);
    }

    // ---- console lines

    private void handle(String line) {
        String[] words = line.split(" ", -1);
        String name = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? line.substring(words[0].length() + name.length() + 2) : "";
        switch (words[0]) {
            case "join" -> join(name, words.length > 3 ? words[2] : null, words.length > 3 ? words[3] : null);
            case "quit" -> withPlayer(name, this::quit);
            case "op" -> ops.add(name.toLowerCase(Locale.ROOT));
            case "as" -> withPlayer(name, player -> dispatch(player, rest));
            case "tab" -> {
                if (name.equals("console")) {
                    tab(console, "console", rest);
                } else {
                    withPlayer(name, player -> tab(player, player.getName(), rest));
                }
            }
            case "click" -> withPlayer(name, player -> click(player, Integer.parseInt(rest.trim())));
            case "close" -> withPlayer(name, StandInPlayer::closeInventory);
            default -> dispatch(console, line);
        }
    }

    private void withPlayer(String name, Consumer<StandInPlayer> action) {
        StandInPlayer player = (StandInPlayer) getPlayerExact(name);
        if (player == null) {
            console.sendMessage("No player " + name + " is online");
        } else {
            action.accept(player);
        }
    }

    private void join(String name, String value, String signature) {
        if (getPlayerExact(name) != null) {
            console.sendMessage(name + " is already online");
            return;
        }
        // In online mode each join gets a fresh random id, so a player who quits and rejoins has a
        // different id, whereas Paper takes the account's id from the login session. The offline
        // id is derived from the name as the vanilla server does it.
        UUID id = onlineMode ? UUID.randomUUID() : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        StandInProfile profile = new StandInProfile(id, name);
        if (value != null) {
            profile.setProperty(new ProfileProperty("textures", value, signature));
        }
        StandInPlayer player = new StandInPlayer(this, profile);
        players.add(player);
        pluginManager.callEvent(new PlayerJoinEvent(player));
    }

    private void quit(StandInPlayer player) {
        pluginManager.callEvent(new PlayerQuitEvent(player));
        players.remove(player);
        player.setOffline();
    }

    private void click(StandInPlayer player, int rawSlot) {
        Inventory open = player.openInventory();
        if (open != null) {
            pluginManager.callEvent(new InventoryClickEvent(player, open, rawSlot));
        }
    }

    private PluginCommand findCommand(String label) {
        int colon = label.indexOf(':');
        if (colon < 0) {
            return commands.get(label);
        }
        PluginCommand command = commands.get(label.substring(colon + 1));
        return command != null && command.getPlugin().getName().equalsIgnoreCase(label.substring(0, colon)) ? command : null;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ");
        String label = words[0].toLowerCase(Locale.ROOT);
        PluginCommand command = findCommand(label);
        if (command == null) {
            sender.sendMessage("Unknown command");
            return;
        }
        try {
            if (!command.getPlugin().isEnabled()) {
                throw new IllegalStateException("Cannot execute command '" + label + "' in plugin "
                        + command.getPlugin().getName() + " - plugin is disabled.");
            }
            // Bukkit's PluginCommand tests the sender's permission before calling the executor and
            // sends the usage text when onCommand returns false. Here the executor runs without a
            // permission test and its result is ignored.
            CommandExecutor executor = command.getExecutor();
            if (executor != null) {
                executor.onCommand(sender, command, label, Arrays.copyOfRange(words, 1, words.length));
            }
        } catch (Throwable throwable) {
            getLogger().log(Level.SEVERE, "Unhandled exception executing command '" + label + "' in plugin "
                    + command.getPlugin().getName(), throwable);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
        }
    }

    /** Prints the command's completions; without a completer (or when it returns null) online player names. */
    private void tab(CommandSender sender, String senderName, String commandLine) {
        String[] words = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
        String label = words[0].toLowerCase(Locale.ROOT);
        String[] args = Arrays.copyOfRange(words, 1, words.length);
        PluginCommand command = findCommand(label);
        List<String> completions = null;
        if (command != null && command.getTabCompleter() != null && command.getPlugin().isEnabled()) {
            try {
                TabCompleter completer = command.getTabCompleter();
                completions = completer.onTabComplete(sender, command, label, args);
            } catch (Throwable throwable) {
                getLogger().log(Level.SEVERE, "Unhandled exception during tab completion for command '/" + commandLine
                        + "' in plugin " + command.getPlugin().getName(), throwable);
            }
        }
        if (completions == null) {
            String last = args.length == 0 ? null : args[args.length - 1].toLowerCase(Locale.ROOT);
            // Bukkit's default completion lists only the online players the sender can see,
            // whereas all online players are offered here.
            completions = command == null || last == null ? List.of() : players.stream().map(Player::getName)
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(last))
                    .sorted(String.CASE_INSENSITIVE_ORDER).collect(Collectors.toList());
        }
        print("[" + senderName + "] tab: " + String.join(", ", completions));
    }

    // ---- plug-ins

    private void loadPlugins() {
        File folder = new File(dir, "plugins");
        folder.mkdirs();
        File[] jars = folder.listFiles((parent, name) -> name.endsWith(".jar"));
        Arrays.sort(jars == null ? new File[0] : jars);
        Map<String, PluginClassLoader> byName = new LinkedHashMap<>();
        Map<String, Map<?, ?>> descriptions = new HashMap<>();
        for (File jar : jars == null ? new File[0] : jars) {
            try {
                Map<?, ?> yml = readPluginYml(jar);
                String name = String.valueOf(yml.get("name"));
                PluginDescriptionFile description = new PluginDescriptionFile(name, String.valueOf(yml.get("version")),
                        String.valueOf(yml.get("main")));
                PluginClassLoader loader = new PluginClassLoader(jar, description, new File(folder, name), loaders);
                loaders.add(loader);
                byName.put(name, loader);
                descriptions.put(name, yml);
            } catch (Exception exception) {
                getLogger().log(Level.SEVERE, "Could not load '" + jar.getPath() + "' in folder '" + folder.getPath() + "'", exception);
            }
        }
        List<String> order = new ArrayList<>();
        byName.keySet().forEach(name -> visit(name, descriptions, order, new HashSet<>()));
        for (String name : order) {
            PluginClassLoader loader = byName.get(name);
            try {
                Class<?> main = Class.forName(loader.getDescription().getMain(), true, loader);
                JavaPlugin plugin = main.asSubclass(JavaPlugin.class).getDeclaredConstructor().newInstance();
                pluginManager.add(plugin);
                register(plugin, descriptions.get(name));
            } catch (Throwable throwable) {
                getLogger().log(Level.SEVERE, "Could not load '" + loader.getFile().getPath() + "' in folder '" + folder.getPath() + "'", throwable);
            }
        }
        pluginManager.plugins().forEach(pluginManager::enablePlugin);
    }

    private static Map<?, ?> readPluginYml(File jar) throws IOException {
        try (JarFile file = new JarFile(jar)) {
            ZipEntry entry = file.getEntry("plugin.yml");
            if (entry == null) {
                throw new IOException("Jar does not contain plugin.yml");
            }
            try (InputStream in = file.getInputStream(entry)) {
                Object yml = new Yaml(new SafeConstructor(new LoaderOptions())).load(in);
                if (!(yml instanceof Map) || ((Map<?, ?>) yml).get("name") == null || ((Map<?, ?>) yml).get("main") == null) {
                    throw new IOException("plugin.yml lacks name or main");
                }
                return (Map<?, ?>) yml;
            }
        }
    }

    /** Puts the plug-in after the plug-ins it (soft) depends on. */
    private static void visit(String name, Map<String, Map<?, ?>> descriptions, List<String> order, Set<String> visiting) {
        if (order.contains(name) || !visiting.add(name)) {
            return;
        }
        for (String key : List.of("depend", "softdepend")) {
            for (Object dependency : list(descriptions.get(name).get(key))) {
                // A depend entry naming a plug-in that is not present is skipped and the plug-in
                // still loads, whereas Bukkit refuses to load a plug-in whose hard dependency is
                // missing.
                if (descriptions.containsKey(String.valueOf(dependency))) {
                    visit(String.valueOf(dependency), descriptions, order, visiting);
                }
            }
        }
        order.add(name);
    }

    private static List<?> list(Object value) {
        return value == null ? List.of() : value instanceof List ? (List<?>) value : List.of(value);
    }

    /** Registers the commands (with aliases) and permissions of the plug-in's plugin.yml. */
    private void register(JavaPlugin plugin, Map<?, ?> yml) {
        if (yml.get("commands") instanceof Map<?, ?> declared) {
            declared.forEach((key, value) -> {
                Map<?, ?> properties = value instanceof Map ? (Map<?, ?>) value : Map.of();
                List<String> aliases = list(properties.get("aliases")).stream().map(String::valueOf).collect(Collectors.toList());
                PluginCommand command = new PluginCommand(String.valueOf(key), aliases, plugin);
                commands.putIfAbsent(command.getName().toLowerCase(Locale.ROOT), command);
                aliases.forEach(alias -> commands.putIfAbsent(alias.toLowerCase(Locale.ROOT), command));
            });
        }
        if (yml.get("permissions") instanceof Map<?, ?> declared) {
            declared.forEach((key, value) -> {
                String name = String.valueOf(key).toLowerCase(Locale.ROOT);
                Map<?, ?> properties = value instanceof Map ? (Map<?, ?>) value : Map.of();
                permissionDefaults.put(name, String.valueOf(properties.get("default") == null ? "op" : properties.get("default")));
                Map<String, Boolean> children = new LinkedHashMap<>();
                if (properties.get("children") instanceof Map<?, ?> map) {
                    map.forEach((child, granted) -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT), !Boolean.FALSE.equals(granted)));
                } else {
                    list(properties.get("children")).forEach(child -> children.put(String.valueOf(child).toLowerCase(Locale.ROOT), true));
                }
                permissionChildren.put(name, children);
            });
        }
    }

    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    // ---- permissions

    boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    private static boolean defaultApplies(String value, boolean op) {
        return switch (value.toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            // Bukkit strips characters other than letters and '!' and also accepts spellings such
            // as isop, operator and admin, with negations like notoperator and !admin. It rejects
            // an unknown value, whereas here every unlisted value, including those negated forms,
            // counts as op.
            case "not op", "notop", "!op" -> !op;
            default -> op;
        };
    }

    /** The permissions that the plugin.yml defaults (and their children) give to an op or a non-op. */
    private Map<String, Boolean> effectivePermissions(boolean op) {
        Map<String, Boolean> effective = new HashMap<>();
        permissionDefaults.forEach((name, value) -> {
            if (defaultApplies(value, op)) {
                grant(name, true, effective);
            }
        });
        return effective;
    }

    private void grant(String name, boolean value, Map<String, Boolean> effective) {
        if (effective.putIfAbsent(name, value) == null) {
            permissionChildren.getOrDefault(name, Map.of()).forEach((child, granted) -> grant(child, value == granted, effective));
        }
    }

    /** A permission plugin.yml does not declare is an op's only. */
    boolean hasPermission(boolean op, String permission) {
        String name = permission.toLowerCase(Locale.ROOT);
        Boolean value = effectivePermissions(op).get(name);
        return value != null ? value : !permissionDefaults.containsKey(name) && op;
    }

    boolean isPermissionSet(boolean op, String permission) {
        return effectivePermissions(op).containsKey(permission.toLowerCase(Locale.ROOT));
    }

    // ---- output

    void printInventory(String playerName, StandInInventory inventory) {
        print("[" + playerName + "] inventory \"" + inventory.title + "\" (" + inventory.getSize() + ")");
        for (int slot = 0; slot < inventory.items.length; slot++) {
            ItemStack item = inventory.items[slot];
            if (item == null) {
                continue;
            }
            StandInMeta meta = (StandInMeta) item.getItemMeta();
            StringBuilder line = new StringBuilder("[" + playerName + "]   " + slot + ": " + item.getType() + " \""
                    + (meta.displayName == null ? "" : meta.displayName) + "\"");
            NamespacedKey model = item.getData(DataComponentTypes.ITEM_MODEL);
            if (model != null) {
                line.append(" model=").append(model);
            }
            if (meta instanceof StandInMeta.Skull skull && skull.profile != null && skull.profile.textures() != null) {
                line.append(" textures=").append(skull.profile.textures().getValue());
            }
            print(line.toString());
        }
    }

    /** The plain text of the components, then their click and hover events. */
    static String render(BaseComponent... components) {
        StringBuilder text = new StringBuilder(BaseComponent.toPlainText(components));
        for (BaseComponent component : components) {
            annotate(component, text);
        }
        return text.toString();
    }

    private static void annotate(BaseComponent component, StringBuilder text) {
        if (component.getClickEvent() != null) {
            text.append(" {click ").append(component.getClickEvent().getAction()).append(' ')
                    .append(component.getClickEvent().getValue()).append('}');
        }
        HoverEvent hover = component.getHoverEvent();
        if (hover != null) {
            text.append(" {hover ");
            for (Content content : hover.getContents()) {
                Object value = content instanceof Text ? ((Text) content).getValue() : content;
                text.append(value instanceof BaseComponent[] ? BaseComponent.toPlainText((BaseComponent[]) value)
                        : value instanceof BaseComponent ? ((BaseComponent) value).toPlainText() : String.valueOf(value));
            }
            text.append('}');
        }
        if (component.getExtra() != null) {
            component.getExtra().forEach(extra -> annotate(extra, text));
        }
    }

    // ---- the server API

    public Logger getLogger() {
        return Logger.getLogger("Server");
    }

    public String getVersion() {
        // These are fixed strings, whereas Paper reports the build that is running.
        return "stand-in (MC: 1.21.4)";
    }

    public String getBukkitVersion() {
        return "1.21.4-R0.1-SNAPSHOT";
    }

    public boolean getOnlineMode() {
        return onlineMode;
    }

    public boolean isPrimaryThread() {
        return scheduler.isPrimaryThread();
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a copy made on each call, whereas Bukkit returns a live unmodifiable view that
        // follows later joins and quits.
        return Collections.unmodifiableList(new ArrayList<>(players));
    }

    public Player getPlayerExact(String name) {
        return players.stream().filter(player -> player.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public Player getPlayer(UUID id) {
        return players.stream().filter(player -> player.getUniqueId().equals(id)).findFirst().orElse(null);
    }

    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    public PluginManager getPluginManager() {
        return pluginManager;
    }

    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    public Inventory createInventory(InventoryHolder holder, int size, String title) {
        if (size < 9 || size > 54 || size % 9 != 0) {
            throw new IllegalArgumentException("Chest inventory size must be a multiple of 9 between 9 and 54, not " + size);
        }
        return new StandInInventory(holder, size, title);
    }

    public PlayerProfile createProfile(UUID id, String name) {
        if (id == null && (name == null || name.isBlank())) {
            throw new IllegalArgumentException("Name and id cannot both be empty");
        }
        return new StandInProfile(id, name);
    }
}
