package de.fendebex.skincreator.applier;

import com.google.common.hash.Hashing;

import de.fendebex.skincreator.util.DebugLog;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.WeatherType;
import org.bukkit.WorldType;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.jetbrains.annotations.Nullable;

/**
 * Refreshes a player's own view of the new skin by resending the tablist and respawn packets
 * through reflected NMS classes.
 *
 * <p>The packet-building strategies differ between NMS generations. They are discovered
 * reflectively once in {@link #create(Plugin)}.
 */
final class SpigotSelfRefresher {

    private final Plugin plugin;
    private final Method playerHandleMethod;
    private final Method worldHandleMethod;
    private final Field connectionField;
    private final Method sendMethod;
    @Nullable
    private final Method teleportMethod;
    private final PlayerInfoPackets playerInfoPackets;
    private final RespawnPackets respawnPackets;
    @Nullable
    private final EffectPackets effectPackets;
    @Nullable
    private final OperatorLevel operatorLevel;

    private SpigotSelfRefresher(final Plugin plugin, final Method playerHandleMethod,
            final Method worldHandleMethod, final Field connectionField,
            final Method sendMethod, @Nullable final Method teleportMethod,
            final PlayerInfoPackets playerInfoPackets, final RespawnPackets respawnPackets,
            @Nullable final EffectPackets effectPackets,
            @Nullable final OperatorLevel operatorLevel) {
        this.plugin = plugin;
        this.playerHandleMethod = playerHandleMethod;
        this.worldHandleMethod = worldHandleMethod;
        this.connectionField = connectionField;
        this.sendMethod = sendMethod;
        this.teleportMethod = teleportMethod;
        this.playerInfoPackets = playerInfoPackets;
        this.respawnPackets = respawnPackets;
        this.effectPackets = effectPackets;
        this.operatorLevel = operatorLevel;
    }

    /**
     * Probes every packet strategy; throws when a needed one is missing.
     *
     * @param plugin the plugin
     * @return the refresher
     */
    static SpigotSelfRefresher create(final Plugin plugin) throws ReflectiveOperationException {
        try {
            // The CraftBukkit server class's package serves as a prefix for the CraftPlayer and
            // CraftWorld lookups. Its segment after the last dot also names the legacy NMS package
            // further down.
            final String serverVersion = Bukkit.getServer().getClass().getPackage().getName();
            // Classes are loaded through the server's own class loader so that they resolve to the
            // same classes the running server uses.
            final ClassLoader loader = Bukkit.getServer().getClass().getClassLoader();

            // Passing false loads the class without running its static initialisers.
            final Class<?> craftPlayerClass = Class.forName(serverVersion + ".entity.CraftPlayer", false, loader);
            final Class<?> craftWorldClass = Class.forName(serverVersion + ".CraftWorld", false, loader);
            final Method playerHandleMethod = craftPlayerClass.getMethod("getHandle");
            final Method worldHandleMethod = craftWorldClass.getMethod("getHandle");
            // The declared return types give the concrete NMS player and world classes used by
            // every later probe.
            final Class<?> playerHandleClass = playerHandleMethod.getReturnType();
            final Class<?> worldHandleClass = worldHandleMethod.getReturnType();
            final Field connectionField = Reflection.findFieldByTypeName(
                    playerHandleClass, "PlayerConnection", "ServerGamePacketListenerImpl");
            // Without the connection field no packet can be sent, so creation fails instead of
            // returning a refresher that cannot work.
            if (connectionField == null) {
                throw new NoSuchFieldException("player connection on " + playerHandleClass.getName());
            }
            // This lets get read the field whatever its access modifier is.
            connectionField.setAccessible(true);

            final Method sendMethod = findSendMethod(connectionField.getType());
            // A null teleport method is allowed; the position step then falls back to
            // Player#teleport.
            Method teleportMethod = null;
            try {
                teleportMethod = connectionField.getType().getMethod("teleport", Location.class);
            } catch (final NoSuchMethodException ignored) {
                // player position is then reset via Player#teleport
            }

            // Legacy NMS package, named after the last segment of the CraftBukkit package
            final String nmsPrefix = "net.minecraft.server."
                    + serverVersion.substring(serverVersion.lastIndexOf('.') + 1) + '.';

            final PlayerInfoPackets playerInfoPackets = PlayerInfoPackets.create(
                    loader, nmsPrefix, playerHandleClass);
            final RespawnPackets respawnPackets = RespawnPackets.create(
                    loader, nmsPrefix, playerHandleClass, worldHandleClass);

            // Effects and operator level are optional. Each is null when its probe fails, and the
            // matching step is then skipped.
            final EffectPackets effectPackets = EffectPackets.create(loader, nmsPrefix, playerHandleClass);
            final OperatorLevel operatorLevel = OperatorLevel.create(
                    loader, nmsPrefix, playerHandleClass,
                    craftPlayerClass.getMethod("getProfile").getReturnType());
            DebugLog.log(plugin, () -> "Own-skin refresh: effects " + (effectPackets != null)
                    + ", operator level " + (operatorLevel != null));
            return new SpigotSelfRefresher(plugin, playerHandleMethod, worldHandleMethod,
                    connectionField, sendMethod, teleportMethod, playerInfoPackets, respawnPackets,
                    effectPackets, operatorLevel);
        } catch (final Throwable t) {
            // The original exception is rethrown unwrapped, for example a ClassNotFoundException
            // from a missing class, which callers catch as the ReflectiveOperationException create
            // declares.
            throw sneakyThrow(t);
        }
    }

    /**
     * Finds the connection method accepting a single packet - its name varies between mappings.
     *
     * @param connectionType the PlayerConnection class
     * @return the one-argument packet send method
     * @throws NoSuchMethodException when there is no candidate
     */
    private static Method findSendMethod(final Class<?> connectionType) throws NoSuchMethodException {
        final List<Method> candidates = new ArrayList<>();
        // getMethods returns public methods only, including inherited ones. A candidate must take
        // exactly one parameter whose simple name is Packet and must return void.
        for (final Method method : connectionType.getMethods()) {
            if (method.getParameterCount() == 1 && method.getReturnType() == void.class
                    && method.getParameterTypes()[0].getSimpleName().equals("Packet")) {
                candidates.add(method);
            }
        }
        // Prefer the known names.
        for (final Method method : candidates) {
            // A known name wins over everything else. Among several known names, the first one in
            // getMethods order is taken.
            if (method.getName().equals("sendPacket") || method.getName().equals("send")) {
                return method;
            }
        }
        // An unknown name is accepted only when it is the sole candidate. Zero candidates, or two
        // or more unknown ones, fail.
        if (candidates.size() == 1) {
            return candidates.get(0);
        }
        throw new NoSuchMethodException("send(Packet) on " + connectionType.getName() + ": " + candidates);
    }

    /**
     * Refreshes the player's own view, waiting for a death or sleeping state to end first.
     *
     * @param player the player to refresh
     */
    void refresh(final Player player) throws ReflectiveOperationException {
        // Resending while dead or sleeping is deferred rather than done now. Unlike the deferred
        // path, a failure of the immediate path propagates to the caller.
        if (player.isDead() || player.isSleeping()) {
            // Retry once a second for up to a minute.
            this.refreshLater(player.getUniqueId(), 60);
            return;
        }
        this.resendPackets(player);
    }

    /**
     * Retries a refresh every second until the death/sleeping state is over.
     *
     * @param uuid      the player
     * @param attemptsLeft the remaining attempts
     */
    private void refreshLater(final UUID uuid, final int attemptsLeft) {
        // The delay of 20 ticks is one second at the normal tick rate.
        Bukkit.getScheduler().runTaskLater(this.plugin, () -> {
            final Player target = Bukkit.getPlayer(uuid);
            // A player who has left ends the retry chain for good.
            if (target == null) {
                return;
            }
            if (target.isDead() || target.isSleeping()) {
                // Each run spends one attempt, so 60 attempts give at most 60 runs. When the last
                // one still finds the player dead or sleeping, it gives up without logging.
                if (attemptsLeft > 1) {
                    this.refreshLater(uuid, attemptsLeft - 1);
                }
                return;
            }
            try {
                this.resendPackets(target);
            } catch (final Exception | LinkageError e) {
                this.plugin.getLogger().log(Level.WARNING, e,
                        () -> "Unable to show " + target.getName()
                                + " the own new skin; it is shown after a rejoin.");
            }
        }, 20L);
    }

    /**
     * Resends the packet sequence that respawns a player for the player himself:
     * tablist remove/add carries the new skin, then the respawn, then the state the respawn
     * packet reset (position, selected slot, inventory, effects, weather, ...) is restored.
     *
     * @param player the player
     */
    private void resendPackets(final Player player) {
        try {
            final Object playerHandle = this.playerHandleMethod.invoke(player);
            final Object level = this.worldHandleMethod.invoke(player.getWorld());
            final Object connection = this.connectionField.get(playerHandle);

            // All three packets are built before anything is sent. A construction failure
            // therefore leaves the client untouched.
            final Object removePacket = this.playerInfoPackets.createRemovePacket(player, playerHandle);
            final Object addPacket = this.playerInfoPackets.createAddPacket(playerHandle);
            final Object respawnPacket = this.respawnPackets.createPacket(player, playerHandle, level);

            // Position, slot and weather are read before the respawn is sent, so that the later
            // steps restore exactly these values.
            final Location location = player.getLocation();
            final int slot = player.getInventory().getHeldItemSlot();
            final WeatherType weather = player.getPlayerWeather();

            // Tablist remove, tablist add, then the respawn
            this.sendMethod.invoke(connection, removePacket);
            this.sendMethod.invoke(connection, addPacket);
            this.sendMethod.invoke(connection, respawnPacket);

            // From here on every step is best-effort and independent. One failing step does not
            // stop the rest, whereas a failure of the three sends above aborts the whole refresh.
            this.runStep(player, "position", () -> {
                try {
                    // A teleport through the connection is preferred when it exists. Otherwise the
                    // Bukkit teleport is used.
                    if (this.teleportMethod != null) {
                        this.teleportMethod.invoke(connection, location);
                    }
                    else {
                        player.teleport(location);
                    }
                } catch (final Throwable t) {
                    throw sneakyThrow(t);
                }
            });
            this.runStep(player, "selected slot", () -> player.getInventory().setHeldItemSlot(slot));
            this.runStep(player, "inventory", player::updateInventory);
            // Writing back the current fly speed leaves it unchanged. The step relies on the
            // setter pushing the abilities to the client.
            this.runStep(player, "abilities", () -> player.setFlySpeed(player.getFlySpeed()));
            // Resends the scaled health
            this.runStep(player, "health", () -> {
                try {
                    // The method is looked up on the runtime class. When it is absent, the
                    // NoSuchMethodException is rethrown and then logged by runStep.
                    player.getClass().getMethod("updateScaledHealth").invoke(player);
                } catch (final Throwable t) {
                    throw sneakyThrow(t);
                }
            });
            // The setters resend level and experience
            this.runStep(player, "experience", () -> {
                player.setLevel(player.getLevel());
                player.setExp(player.getExp());
            });
            if (this.effectPackets != null) {
                this.runStep(player, "effects", () -> this.effectPackets.resendEffects(
                        player, playerHandle, connection, this.sendMethod));
            }
            this.runStep(player, "weather", () -> {
                // A null player weather means the player follows the world weather, so then only
                // the reset runs.
                player.resetPlayerWeather();
                if (weather != null) {
                    player.setPlayerWeather(weather);
                }
            });
            // Resends the command tree
            this.runStep(player, "commands", () -> {
                try {
                    player.getClass().getMethod("updateCommands").invoke(player);
                } catch (final Throwable t) {
                    throw sneakyThrow(t);
                }
            });
            this.runStep(player, "vehicle", () -> this.rehideVehicle(player));

            if (this.operatorLevel != null) {
                this.runStep(player, "operator level", () -> this.operatorLevel.resendOperatorLevel(
                        player, playerHandle, connection, this.sendMethod));
            }
        } catch (final Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Runs one best-effort refresh step; a failure is only logged for debugging.
     *
     * @param player the player
     * @param step   the step name for the debug log
     * @param action the packet action
     */
    private void runStep(final Player player, final String step, final Step action) {
        try {
            action.run();
        } catch (final Exception | LinkageError e) {
            DebugLog.log(this.plugin, () -> "Own-skin refresh of " + player.getName()
                    + ": " + step + " not sent (" + e + ")");
        }
    }

    /** Runs one optional refresh step. */
    @FunctionalInterface
    private interface Step {
        /**
         * Runs the step.
         */
        void run();
    }

    /**
     * Hides and immediately re-shows the vehicle the player currently rides, so the client
     * receives it again.
     *
     * @param player the player
     */
    private void rehideVehicle(final Player player) {
        final Entity vehicle = player.getVehicle();
        if (vehicle != null) {
            // The hide is keyed to this plugin, so the show with the same plugin lifts exactly
            // that hide. Hides set by other plugins stay in place.
            player.hideEntity(this.plugin, vehicle);
            player.showEntity(this.plugin, vehicle);
        }
    }

    /** Rethrows any throwable without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is unchecked and erased at runtime, so the original throwable is thrown as is.
        // The RuntimeException return type lets callers write throw sneakyThrow(t) as the end of a
        // branch.
        throw (T) thrown;
    }

    /**
     * Builds the tablist packets that remove and add the player.
     */
    private static final class PlayerInfoPackets {

        /** Remove packet constructor, or null on the enum generation. */
        @Nullable
        private final Constructor<?> removeConstructor;
        @Nullable
        private final Method createInitializingMethod;

        /** Enum generation: constructor (action, players array). */
        @Nullable
        private final Constructor<?> legacyConstructor;
        @Nullable
        private final Object addPlayerAction;
        @Nullable
        private final Object removePlayerAction;

        /**
         * Exactly one strategy is set: either the remove constructor together with the factory, or
         * the legacy constructor together with both actions.
         */
        private PlayerInfoPackets(@Nullable final Constructor<?> removeConstructor,
                @Nullable final Method createInitializingMethod,
                @Nullable final Constructor<?> legacyConstructor,
                @Nullable final Object addPlayerAction, @Nullable final Object removePlayerAction) {
            this.removeConstructor = removeConstructor;
            this.createInitializingMethod = createInitializingMethod;
            this.legacyConstructor = legacyConstructor;
            this.addPlayerAction = addPlayerAction;
            this.removePlayerAction = removePlayerAction;
        }

        /**
         * Finds the tablist packet strategy of the server; the generation is told apart by the
         * presence of the separate remove and update packets.
         *
         * @param loader       the server class loader
         * @param nmsPrefix    the version prefix of this server
         * @param playerClass  the concrete player type (array type of the enum constructor)
         * @return the strategy
         * @throws ClassNotFoundException when no strategy fits
         * @throws NoSuchMethodException  when no strategy fits
         */
        static PlayerInfoPackets create(final ClassLoader loader, final String nmsPrefix,
                final Class<?> playerClass) throws ClassNotFoundException, NoSuchMethodException {
            final Class<?> removePacketClass = Reflection.findClass(loader,
                    "net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket");
            final Class<?> updatePacketClass = Reflection.findClass(loader,
                    "net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket");
            // Both newer packet classes must exist. When only one is found, the legacy lookup is
            // used.
            if (removePacketClass != null && updatePacketClass != null) {
                // This throws NoSuchMethodException when the remove packet has no List
                // constructor, and creation then fails.
                final Constructor<?> removeConstructor = removePacketClass.getConstructor(List.class);
                // Static factory taking the player collection (createPlayerInitializing)
                for (final Method method : updatePacketClass.getMethods()) {
                    // The factory is recognised by its shape only, not by its name. The first
                    // public static method returning the update packet and taking one Collection
                    // is used.
                    if (!Modifier.isStatic(method.getModifiers())
                            || method.getReturnType() != updatePacketClass
                            || method.getParameterCount() != 1
                            || method.getParameterTypes()[0] != Collection.class) {
                        continue;
                    }
                    return new PlayerInfoPackets(removeConstructor, method, null, null, null);
                }
                throw new NoSuchMethodException("createPlayerInitializing on "
                        + updatePacketClass.getName());
            }
            final Class<?> legacyPacketClass = Reflection.findClass(loader,
                    "net.minecraft.network.protocol.game.PacketPlayOutPlayerInfo",
                    nmsPrefix + "PacketPlayOutPlayerInfo");
            if (legacyPacketClass == null) {
                throw new ClassNotFoundException("player info packet");
            }
            // Enum generation: PacketPlayOutPlayerInfo(action, player array)
            for (final Constructor<?> constructor : legacyPacketClass.getConstructors()) {
                final Class<?>[] params = constructor.getParameterTypes();
                // The array's component type must accept the NMS player, so that a one-element
                // array of it can be built later.
                if (params.length == 2 && params[0].isEnum() && params[1].isArray()
                        && params[1].getComponentType().isAssignableFrom(playerClass)) {
                    final Object[] enumValues = params[0].getEnumConstants();
                    // When the names are absent, the first constant stands for adding and the last
                    // for removing. With five constants, for example, these are index 0 and index
                    // 4.
                    return new PlayerInfoPackets(null, null, constructor,
                            findEnumConstant(enumValues, "ADD_PLAYER", 0),
                            findEnumConstant(enumValues, "REMOVE_PLAYER", enumValues.length - 1));
                }
            }
            throw new NoSuchMethodException("PacketPlayOutPlayerInfo(action, players)");
        }

        /**
         * Finds an enum constant by name with a positional fallback.
         *
         * @param enumValues    the constants
         * @param name          the expected name
         * @param fallbackIndex the position to use otherwise
         * @return the constant
         */
        private static Object findEnumConstant(final Object[] enumValues, final String name,
                final int fallbackIndex) {
            for (final Object value : enumValues) {
                if (((Enum<?>) value).name().equals(name)) {
                    return value;
                }
            }
            // An enum without constants would make the fallback index -1 for the last position and
            // fail here.
            return enumValues[fallbackIndex];
        }

        /**
         * Builds the tablist packet that removes the player.
         *
         * @param player      the player with the new skin
         * @param playerHandle the NMS player
         * @return the packet
         */
        Object createRemovePacket(final Player player, final Object playerHandle) {
            try {
                if (this.removeConstructor != null) {
                    // The remove packet identifies players by UUID, so it takes a list of UUIDs.
                    return this.removeConstructor.newInstance(
                            Collections.singletonList(player.getUniqueId()));
                }
                return this.createLegacyPacket(this.removePlayerAction, playerHandle);
            } catch (final Throwable t) {
                throw sneakyThrow(t);
            }
        }

        /**
         * Builds the tablist packet that adds the player again (carries the new skin).
         *
         * @param playerHandle the NMS player
         * @return the packet
         * @throws IllegalAccessException    when construction failed
         * @throws InstantiationException    when construction failed
         * @throws InvocationTargetException when construction failed
         */
        Object createAddPacket(final Object playerHandle) throws IllegalAccessException,
                InstantiationException, InvocationTargetException {
            if (this.createInitializingMethod != null) {
                // The factory is static, hence the null receiver.
                return this.createInitializingMethod.invoke(
                        null, Collections.singletonList(playerHandle));
            }
            return this.createLegacyPacket(this.addPlayerAction, playerHandle);
        }

        /**
         * Builds the enum generation's info packet.
         *
         * @param action       the tablist action
         * @param playerHandle the NMS player
         * @return the packet
         * @throws IllegalAccessException    when construction failed
         * @throws InstantiationException    when construction failed
         * @throws InvocationTargetException when construction failed
         */
        private Object createLegacyPacket(@Nullable final Object action,
                final Object playerHandle) throws IllegalAccessException, InstantiationException,
                InvocationTargetException {
            final Constructor<?> constructor = Objects.requireNonNull(this.legacyConstructor);
            // The array must have the constructor's exact component type; a plain Object[] would
            // not match the parameter.
            final Object infos = Array.newInstance(
                    constructor.getParameterTypes()[1].getComponentType(), 1);
            Array.set(infos, 0, playerHandle);
            return constructor.newInstance(action, infos);
        }
    }

    /**
     * Builds the respawn packet of the server generation. Where a CommonPlayerSpawnInfo exists,
     * the player handle delivers one; otherwise the packet constructor's parameters get mapped to
     * values by type.
     */
    private static final class RespawnPackets {

        private final Class<?> packetClass;
        private final Class<?> levelClass;

        // CommonPlayerSpawnInfo generation: spawn info + trailing flags byte
        @Nullable
        private final Method commonSpawnInfoMethod;
        @Nullable
        private final Constructor<?> commonConstructor;

        // generic generation: set by the first successful construction
        @Nullable
        private Constructor<?> respawnConstructor;
        @Nullable
        private List<Argument> respawnArguments;

        private RespawnPackets(final Class<?> packetClass, final Class<?> levelClass,
                @Nullable final Method commonSpawnInfoMethod,
                @Nullable final Constructor<?> commonConstructor) {
            this.packetClass = packetClass;
            this.levelClass = levelClass;
            this.commonSpawnInfoMethod = commonSpawnInfoMethod;
            this.commonConstructor = commonConstructor;
        }

        /**
         * Probes the respawn packet of the server generation.
         *
         * @param loader      the server class loader
         * @param nmsPrefix   the version prefix of this server
         * @param playerClass the concrete player type
         * @param levelClass  the concrete world type
         * @return the packet factory
         * @throws ClassNotFoundException when the packet is missing
         * @throws NoSuchMethodException  when no construction path fits
         */
        static RespawnPackets create(final ClassLoader loader, final String nmsPrefix,
                final Class<?> playerClass, final Class<?> levelClass)
                throws ClassNotFoundException, NoSuchMethodException {
            final Class<?> packetClass = Reflection.findClass(loader,
                    "net.minecraft.network.protocol.game.ClientboundRespawnPacket",
                    "net.minecraft.network.protocol.game.PacketPlayOutRespawn",
                    nmsPrefix + "PacketPlayOutRespawn");
            if (packetClass == null) {
                throw new ClassNotFoundException("respawn packet");
            }

            final Class<?> commonInfoClass = Reflection.findClass(
                    loader, "net.minecraft.network.protocol.game.CommonPlayerSpawnInfo");
            if (commonInfoClass == null) {
                // The constructor is matched on first use
                return new RespawnPackets(packetClass, levelClass, null, null);
            }
            // This throws when the respawn packet lacks the (spawn info, byte) constructor, and
            // creation then fails.
            final Constructor<?> commonConstructor = packetClass.getConstructor(commonInfoClass, byte.class);
            // Spawn info factory on the player handle or one of its superclasses
            for (Class<?> current = playerClass; current != null; current = current.getSuperclass()) {
                for (final Method method : current.getDeclaredMethods()) {
                    if (method.getReturnType() == commonInfoClass
                            && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isAssignableFrom(levelClass)) {
                        method.setAccessible(true);
                        return new RespawnPackets(packetClass, levelClass, method, commonConstructor);
                    }
                }
            }
            throw new NoSuchMethodException("createCommonSpawnInfo on " + playerClass.getName());
        }

        /**
         * Builds a respawn packet that presents the player in its current state.
         *
         * @param player      the player
         * @param playerHandle the NMS player
         * @param level       the player's NMS world
         * @return the packet
         * @throws IllegalAccessException    when construction failed
         * @throws InstantiationException    when construction failed
         * @throws InvocationTargetException when construction failed
         */
        Object createPacket(final Player player, final Object playerHandle,
                final Object level) throws IllegalAccessException, InstantiationException,
                InvocationTargetException {
            if (this.commonSpawnInfoMethod != null && this.commonConstructor != null) {
                final Object spawnInfo = this.commonSpawnInfoMethod.invoke(playerHandle, level);
                // The byte 3 is the same keep-flags value used for the generic constructors below.
                return this.commonConstructor.newInstance(spawnInfo, (byte) 3);
            }
            // The cache is filled only after the first successful reflective construction. Until
            // then every call probes again.
            final Constructor<?> cached = this.respawnConstructor;
            final List<Argument> cachedArgs = this.respawnArguments;
            if (cached != null && cachedArgs != null) {
                // The NMS world is passed as the source that field and accessor arguments read
                // from.
                return cached.newInstance(evaluateArguments(cachedArgs, player, level));
            }
            return this.createPacketByReflection(player, level);
        }

        /**
         * First-time construction of a generic packet type: tries all constructors from the most
         * arguments down until one fits.
         *
         * @param player the player
         * @param level  the player's NMS world
         * @return the packet
         */
        private Object createPacketByReflection(final Player player,
                final Object level) {
            try {
                final List<Constructor<?>> constructors
                        = new ArrayList<>(Arrays.asList(this.packetClass.getConstructors()));
                // Sorting ascending and then reversing tries the most parameters first; counts of
                // 3, 8 and 5 are tried as 8, 5, 3.
                constructors.sort(Comparator.comparingInt(Constructor::getParameterCount));
                Collections.reverse(constructors);
                // This failure is thrown when no constructor matches at all. Otherwise only the
                // last construction failure is kept, with its cause.
                ReflectiveOperationException failure = new NoSuchMethodException("respawn packet constructor");
                for (final Constructor<?> constructor : constructors) {
                    final List<Argument> arguments = this.matchArguments(constructor, level);
                    if (arguments == null) {
                        continue;
                    }
                    try {
                        final Object packet = constructor.newInstance(
                                evaluateArguments(arguments, player, level));
                        // Constructor and arguments are cached together, and only after the
                        // construction succeeded.
                        this.respawnConstructor = constructor;
                        this.respawnArguments = arguments;
                        return packet;
                    } catch (final ReflectiveOperationException | RuntimeException e) {
                        failure = new ReflectiveOperationException(constructor.toString(), e);
                    }
                }
                throw failure;
            } catch (final Throwable t) {
                throw sneakyThrow(t);
            }
        }

        private static Object[] evaluateArguments(final List<Argument> arguments,
                final Player player, final Object source) {
            final Object[] values = new Object[arguments.size()];
            for (int i = 0; i < values.length; i++) {
                values[i] = arguments.get(i).get(player, source);
            }
            return values;
        }

        /**
         * Maps a constructor's parameters to values from the player and the world.
         *
         * @param constructor the packet constructor
         * @param level       the player's NMS world
         * @return the arguments, or null when the signature is not recognisable
         */
        @Nullable
        private List<Argument> matchArguments(final Constructor<?> constructor,
                final Object level) {
            final Class<?>[] parameters = constructor.getParameterTypes();
            final Type[] genericParameters = constructor.getGenericParameterTypes();
            // A constructor without parameters carries no state and is never used.
            if (parameters.length == 0) {
                return null;
            }
            int booleanIndex = 0;
            final List<Argument> arguments = new ArrayList<>();
            for (int i = 0; i < parameters.length; i++) {
                final Argument argument;
                if (parameters[i] == int.class) {
                    // first int is the dimension (world environment), any other one is 0
                    final boolean dimension = i == 0;
                    argument = dimension
                            ? (player, source) -> player.getWorld().getEnvironment().getId()
                            : (player, source) -> 0;
                }
                else if (parameters[i] == long.class) {
                    // sha256-hashed world seed
                    argument = (player, source) -> Hashing.sha256()
                            .hashLong(player.getWorld().getSeed()).asLong();
                }
                else if (parameters[i] == boolean.class) {
                    // up to three flags: false, flat world, true
                    final int index = booleanIndex++;
                    // A fourth boolean parameter makes the whole constructor unusable.
                    if (index > 2) {
                        return null;
                    }
                    // The booleans are filled by their order among boolean parameters: the first
                    // gets false, the second gets the flat-world check, the third gets true.
                    argument = index == 0 ? (player, source) -> false
                            : index == 1
                                    ? (player, source) ->
                                            player.getWorld().getWorldType() == WorldType.FLAT
                                    : (player, source) -> true;
                }
                else if (parameters[i] == byte.class) {
                    // keep flags: player data is kept across the respawn
                    argument = (player, source) -> (byte) 3;
                }
                else if (parameters[i] == Optional.class) {
                    // no death location
                    argument = (player, source) -> Optional.empty();
                }
                else if (parameters[i].isEnum()) {
                    argument = enumArgument(parameters[i]);
                }
                else if (parameters[i].getSimpleName().equals("WorldType")) {
                    // world type instance
                    argument = worldTypeArgument(parameters[i]);
                }
                else {
                    // Any other type is looked up on the world by its generic type, so
                    // parameterised types must match exactly.
                    argument = this.fieldArgument(level, genericParameters[i]);
                }
                // One unmappable parameter rejects the whole constructor.
                if (argument == null) {
                    return null;
                }
                arguments.add(argument);
            }
            return arguments;
        }

        /**
         * Maps a game mode or difficulty enum parameter from the player's Bukkit state.
         *
         * @param enumClass the enum type
         * @return the argument, or null when the enum is not recognised
         */
        @Nullable
        private static Argument enumArgument(final Class<?> enumClass) {
            final Object[] values = enumClass.getEnumConstants();
            final String simpleName = enumClass.getSimpleName();
            if (simpleName.contains("Gamemode") || simpleName.contains("GameType")
                    || simpleName.contains("GameMode")) {
                // An enum with one constant more than Bukkit's GameMode is shifted by one
                final int offset = values.length == GameMode.values().length + 1 ? 1 : 0;
                return (player, source) -> {
                    // Bukkit game mode values are SURVIVAL 0, CREATIVE 1, ADVENTURE 2 and
                    // SPECTATOR 3. With an offset of 1, CREATIVE maps to index 2. An index out of
                    // range passes null to the constructor.
                    final int index = player.getGameMode().getValue() + offset;
                    return index >= 0 && index < values.length ? values[index] : null;
                };
            }
            if (simpleName.contains("Difficulty")) {
                // Difficulty (Bukkit) and Difficulty (Minecraft) share their ordinals
                return (player, source) -> {
                    final int ordinal = player.getWorld().getDifficulty().ordinal();
                    // An ordinal beyond the enum passes null to the constructor.
                    return ordinal < values.length ? values[ordinal] : null;
                };
            }
            // Other enums have no mapping from the Bukkit API
            return null;
        }

        /**
         * Converts the Bukkit world type to the Minecraft world type instance of this version by
         * the type's name.
         *
         * @param worldTypeClass the Minecraft world type class
         * @return the argument, or null when there is no static lookup by name
         */
        @Nullable
        private static Argument worldTypeArgument(final Class<?> worldTypeClass) {
            for (final Method method : worldTypeClass.getMethods()) {
                // The lookup is recognised by its shape only: the first static method taking a
                // String and returning the type. It is fed the Bukkit world type's name.
                if (Modifier.isStatic(method.getModifiers())
                        && method.getReturnType() == worldTypeClass
                        && method.getParameterCount() == 1
                        && method.getParameterTypes()[0] == String.class) {
                    return (player, source) -> {
                        try {
                            return method.invoke(null, player.getWorld().getWorldType().getName());
                        } catch (final Throwable t) {
                            throw sneakyThrow(t);
                        }
                    };
                }
            }
            return null;
        }

        /**
         * Builds an argument read from the world, directly or through one of its fields.
         *
         * @param level         the world instance
         * @param genericToFind the parameter's generic type
         * @return the argument, or null when nothing fits
         */
        @Nullable
        private Argument fieldArgument(final Object level, final Type genericToFind) {
            // direct accessor or field on the world
            final Argument direct = accessorArgument(this.levelClass, genericToFind);
            if (direct != null) {
                return direct;
            }
            // otherwise through a field of the world
            for (Class<?> current = this.levelClass;
                    current != null;
                    current = current.getSuperclass()) {
                for (final Field field : current.getDeclaredFields()) {
                    // Static fields, primitives and java.* types are skipped, so only server
                    // objects are searched for the wanted accessor.
                    if (Modifier.isStatic(field.getModifiers())
                            || field.getType().isPrimitive()
                            || field.getType().getName().startsWith("java.")) {
                        continue;
                    }
                    try {
                        field.setAccessible(true);
                        // The value is read once from the given world only to find the accessor on
                        // its runtime class.
                        final Object value = field.get(level);
                        final Argument inner = value != null
                                ? accessorArgument(value.getClass(), genericToFind) : null;
                        if (inner == null) {
                            continue;
                        }
                        return (player, source) -> {
                            try {
                                // The field is read again on every call, so the current object
                                // behind it is used.
                                final Object sub = field.get(source);
                                return sub != null ? inner.get(player, sub) : null;
                            } catch (final Throwable t) {
                                throw sneakyThrow(t);
                            }
                        };
                    } catch (final ReflectiveOperationException | RuntimeException ignored) {
                        // try the next field
                    }
                }
            }
            return null;
        }

        /**
         * Builds an argument reading a field or accessor of the given type.
         *
         * @param ownerClass    the type containing the field
         * @param genericToFind the wanted generic type
         * @return the argument, or null when there is no field
         */
        @Nullable
        private static Argument accessorArgument(final Class<?> ownerClass,
                final Type genericToFind) {
            try {
                // A method returning the type is preferred over a field of that type.
                final Method method = Reflection.findMethodByReturnType(ownerClass, genericToFind);
                if (method != null) {
                    method.setAccessible(true);
                    return (player, source) -> {
                        try {
                            return method.invoke(source);
                        } catch (final Throwable t) {
                            throw sneakyThrow(t);
                        }
                    };
                }
                final Field field = Reflection.findFieldByGenericType(ownerClass, genericToFind);
                if (field == null) {
                    return null;
                }
                field.setAccessible(true);
                return (player, source) -> {
                    try {
                        return field.get(source);
                    } catch (final Throwable t) {
                        throw sneakyThrow(t);
                    }
                };
            } catch (final RuntimeException ignored) {
                // abstain instead of throwing
                return null;
            }
        }
    }

    /**
     * Resends the status effects that the respawn packet cleared for the player's self-view.
     */
    private static final class EffectPackets {

        private final Constructor<?> effectConstructor;
        private final Field effectMapField;

        private EffectPackets(final Constructor<?> effectConstructor, final Field effectMapField) {
            this.effectConstructor = effectConstructor;
            this.effectMapField = effectMapField;
        }

        /**
         * Probes the effect feature of the server generation.
         *
         * @param loader      the server class loader
         * @param nmsPrefix   the version prefix of this server
         * @param playerClass the concrete player type
         * @return the feature, or null when no fitting packet or effect map is found
         */
        @Nullable
        static EffectPackets create(final ClassLoader loader, final String nmsPrefix,
                final Class<?> playerClass) {
            final Class<?> effectPacketClass = Reflection.findClass(loader,
                    "net.minecraft.network.protocol.game.ClientboundUpdateMobEffectPacket",
                    "net.minecraft.network.protocol.game.PacketPlayOutEntityEffect",
                    nmsPrefix + "PacketPlayOutEntityEffect");
            if (effectPacketClass == null) {
                return null;
            }
            for (final Constructor<?> constructor : effectPacketClass.getConstructors()) {
                final Class<?>[] parameters = constructor.getParameterTypes();
                // Accepted shapes are (int, object) and (int, object, boolean). The second
                // parameter is the NMS effect type.
                final boolean fits = (parameters.length == 2
                        || (parameters.length == 3 && parameters[2] == boolean.class))
                        && parameters[0] == int.class && !parameters[1].isPrimitive();
                if (!fits) {
                    continue;
                }
                // The first constructor whose effect type has a matching map on the player wins.
                final Field effectMapField = findMapField(playerClass, parameters[1]);
                if (effectMapField != null) {
                    effectMapField.setAccessible(true);
                    return new EffectPackets(constructor, effectMapField);
                }
            }
            return null;
        }

        /**
         * Finds the effect map on the player (or any superclass of it), whose values are of the
         * effect type.
         *
         * @param playerClass the player type
         * @param effectType  the NMS effect type
         * @return the map field, or null
         */
        @Nullable
        private static Field findMapField(final Class<?> playerClass, final Class<?> effectType) {
            for (Class<?> current = playerClass; current != null; current = current.getSuperclass()) {
                for (final Field field : current.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers())
                            || !Map.class.isAssignableFrom(field.getType())
                            || !(field.getGenericType() instanceof ParameterizedType)) {
                        continue;
                    }
                    final Type[] arguments
                            = ((ParameterizedType) field.getGenericType()).getActualTypeArguments();
                    // The value type must be exactly the effect class. A wildcard or a subtype
                    // does not match.
                    if (arguments.length == 2 && arguments[1] == effectType) {
                        return field;
                    }
                }
            }
            return null;
        }

        /**
         * Resends effect packets for all currently active effects onto the self-view.
         *
         * @param player      the player
         * @param playerHandle the NMS player
         * @param connection  the NMS connection
         * @param sendMethod  the NMS send method
         */
        void resendEffects(final Player player, final Object playerHandle,
                final Object connection, final Method sendMethod) {
            try {
                @SuppressWarnings("unchecked")
                final Map<Object, Object> effectMap = (Map<Object, Object>) this.effectMapField.get(playerHandle);
                // The loop runs over a copy, so changes to the map during sending cannot disturb
                // it. A null map throws and is logged by runStep.
                for (final Object effect : new ArrayList<>(effectMap.values())) {
                    // The trailing flag, where present, is false
                    final Object packet = this.effectConstructor.getParameterCount() == 3
                            ? this.effectConstructor.newInstance(player.getEntityId(), effect, false)
                            : this.effectConstructor.newInstance(player.getEntityId(), effect);
                    sendMethod.invoke(connection, packet);
                }
            } catch (final Throwable t) {
                throw sneakyThrow(t);
            }
        }
    }

    /**
     * Resends the entity event that tells the client the player's operator level.
     */
    private static final class OperatorLevel {

        private final Constructor<?> statusConstructor;
        private final Method permissionLevelMethod;
        private final Object server;

        private OperatorLevel(final Constructor<?> statusConstructor,
                final Method permissionLevelMethod, final Object server) {
            this.statusConstructor = statusConstructor;
            this.permissionLevelMethod = permissionLevelMethod;
            this.server = server;
        }

        /**
         * Probes the entity event packet and the operator level accessor of the generation.
         *
         * @param loader       the server class loader
         * @param nmsPrefix    the version prefix of this server
         * @param playerClass  the concrete player type
         * @param profileClass the game profile class
         * @return the feature, or null when any part is unrecognisable
         */
        @Nullable
        static OperatorLevel create(final ClassLoader loader, final String nmsPrefix,
                final Class<?> playerClass, final Class<?> profileClass) {
            final Class<?> statusPacketClass = Reflection.findClass(loader,
                    "net.minecraft.network.protocol.game.ClientboundEntityEventPacket",
                    "net.minecraft.network.protocol.game.PacketPlayOutEntityStatus",
                    nmsPrefix + "PacketPlayOutEntityStatus");
            if (statusPacketClass == null) {
                return null;
            }
            try {
                // MinecraftServer instance behind the Bukkit server; the permission level
                // accessor may live on a superclass
                final Object server = Bukkit.getServer().getClass().getMethod("getServer")
                        .invoke(Bukkit.getServer());
                Method permissionLevelMethod = null;
                // The search stops at the first class that declares a match.
                for (Class<?> superClass = server.getClass();
                        superClass != null && permissionLevelMethod == null;
                        superClass = superClass.getSuperclass()) {
                    for (final Method method : superClass.getDeclaredMethods()) {
                        // The accessor is recognised by its shape only: the first non-static int
                        // method taking the game profile.
                        if (!Modifier.isStatic(method.getModifiers())
                                && method.getReturnType() == int.class
                                && method.getParameterCount() == 1
                                && method.getParameterTypes()[0] == profileClass) {
                            permissionLevelMethod = method;
                            break;
                        }
                    }
                }
                if (permissionLevelMethod == null) {
                    return null;
                }
                permissionLevelMethod.setAccessible(true);
                // Constructor (entity, event id)
                for (final Constructor<?> constructor : statusPacketClass.getConstructors()) {
                    final Class<?>[] parameters = constructor.getParameterTypes();
                    // The first parameter must accept the NMS player, and the second is the event
                    // id.
                    if (parameters.length == 2 && parameters[0].isAssignableFrom(playerClass)
                            && parameters[1] == byte.class) {
                        return new OperatorLevel(constructor, permissionLevelMethod, server);
                    }
                }
                return null;
            } catch (final ReflectiveOperationException | RuntimeException | LinkageError e) {
                return null;
            }
        }

        /**
         * Sends the player the entity event for the player's current operator level onto the
         * own connection.
         *
         * @param player      the player
         * @param playerHandle the NMS player
         * @param connection  the NMS connection
         * @param sendMethod  the NMS send method
         */
        void resendOperatorLevel(final Player player, final Object playerHandle,
                final Object connection, final Method sendMethod) {
            try {
                final Object profile = player.getClass().getMethod("getProfile").invoke(player);
                final int level = (Integer) this.permissionLevelMethod.invoke(this.server, profile);
                // Only levels 0 to 4 are sent, which gives bytes 24 to 28; level 4, for example,
                // becomes 28.
                if (level < 0 || level > 4) {
                    return;
                }
                // Entity events encode permission level 0 as byte 24
                sendMethod.invoke(connection, this.statusConstructor.newInstance(playerHandle,
                        (byte) (24 + level)));
            } catch (final Throwable t) {
                throw sneakyThrow(t);
            }
        }
    }

    /** Computes one respawn packet constructor argument. */
    @FunctionalInterface
    private interface Argument {
        /**
         * The source is the object that field and accessor arguments read from. createPacket
         * passes the NMS world here.
         */
        @Nullable
        Object get(Player player, Object source);
    }
}
