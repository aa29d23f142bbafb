package de.fendebex.skincreator.services;

import de.fendebex.skincreator.BukkitApplication;
import de.fendebex.skincreator.applier.LoginTextures;
import de.fendebex.skincreator.applier.PlayerSkinApplier;
import de.fendebex.skincreator.applier.SkinAppliers;
import de.fendebex.skincreator.entities.CachedSkinTexture;
import de.fendebex.skincreator.entities.Environment;
import de.fendebex.skincreator.entities.Skin;
import de.fendebex.skincreator.entities.SkinProperty;
import de.fendebex.skincreator.library.bukkit.MessageManager;
import de.fendebex.skincreator.library.bukkit.config.BukkitYamlConfiguration;
import de.fendebex.skincreator.library.shared.StringUtil;
import de.fendebex.skincreator.repository.CachedSkinRepository;
import de.fendebex.skincreator.repository.ISkinRepository;
import de.fendebex.skincreator.repository.OfflineSkinCache;
import de.fendebex.skincreator.util.ConfigValidator;
import de.fendebex.skincreator.util.DebugLog;
import de.fendebex.skincreator.util.Npcs;
import de.fendebex.skincreator.util.PlayerLocale;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

/**
 * Core service managing skin operations.
 */
public class SkinService {

    private final BukkitApplication plugin;
    private final MessageManager messages;
    private final ISkinRepository skinRepository;
    private final SkinInventoryService inventoryService;
    private final PermissionService permissionService;
    private final MojangAPI mojangApi;
    /**
     * Volatile because reconnect() swaps it while async tasks and scheduled callbacks still read
     * it.
     */
    private volatile BackendWebSocketService backendSocket;
    /** The previous backend connection while it is being closed after a reconnect; {@code null} otherwise. */
    @Nullable
    private volatile BackendWebSocketService previousBackendSocket;
    private final OfflineSkinCache offlineSkinCache;
    private final VanillaSkins vanillaSkins;
    @Nullable
    private PlayerSkinApplier skinApplier;
    private final Environment environment;
    /** Resolved once in the constructor. */
    @Nullable
    private String frontendUrl;

    /**
     * Last skin value and time applied per player, used to drop a repeat of the same value within
     * 2 seconds. It is a plain HashMap, so it must be touched from one thread only. Entries are
     * removed in onPlayerQuit().
     */
    private final Map<UUID, RecentApply> recentApplies = new HashMap<>();
    /**
     * A concurrent set: add() returning false is what limits the premium fallback to once per
     * session; entries are removed on quit.
     */
    private final Set<UUID> fallbackAttempted = ConcurrentHashMap.newKeySet();

    public SkinService(BukkitApplication plugin, MessageManager messages) {
        this.plugin = plugin;
        this.messages = messages;
        // The environment is detected first because resolveFrontendUrl() and resolveBackendUrl()
        // both read it; moving this below them would always give the production defaults.
        this.environment = detectEnvironment();
        this.frontendUrl = resolveFrontendUrl();

        new BukkitYamlConfiguration().load(new File(plugin.getSharedDataFolder(), "config.yml"));
        String licenceId = getLicenceId();
        String serverId = getServerId();
        this.skinRepository = new CachedSkinRepository();
        this.offlineSkinCache = new OfflineSkinCache(new File(plugin.getSharedDataFolder(), "skin-cache"), plugin.getLogger());
        // Vanilla skins use their own cache folder, apart from the applied-skin cache.
        this.vanillaSkins = new VanillaSkins(new OfflineSkinCache(new File(plugin.getSharedDataFolder(), "vanilla-skin-cache"), plugin.getLogger()));
        this.inventoryService = new SkinInventoryService(plugin, this, skinRepository, messages);
        this.permissionService = new PermissionService();
        this.mojangApi = new MojangAPI();
        // Built from the config values read at construction; reconnect() replaces it with one
        // built from values read again at that time.
        this.backendSocket = new BackendWebSocketService(plugin, this, skinRepository,
                resolveBackendUrl(), serverId, licenceId, getServerSecret());
    }

    /** The config values that are still missing — the plugin refuses to connect with an incomplete config. */
    private List<String> getConfigErrors() {
        return ConfigValidator.validate(getServerId(), getLicenceId(), getServerSecret());
    }

    public Environment detectEnvironment() {
        // local.txt is checked before dev.txt, so with both files present the result is LOCAL;
        // with neither it is PRODUCTION.
        if (new File(plugin.getSharedDataFolder(), "local.txt").exists()) {
            return Environment.LOCAL;
        } else if (new File(plugin.getSharedDataFolder(), "dev.txt").exists()) {
            return Environment.DEVELOPMENT;
        }
        return Environment.PRODUCTION;
    }

    /**
     * Starts the skin applier and the local skin caches.
     * The connection to the backend is established separately via {@link #connect()}.
     */
    public void start() {
        // If initSkinApplier() returns early, skinApplier stays null and every apply is logged and
        // skipped. The caches are still started.
        initSkinApplier();
        offlineSkinCache.start();
        vanillaSkins.start();
    }

    /**
     * Decides how skins are applied. If SkinsRestorer is used, its API is set up first.
     */
    private void initSkinApplier() {
        if (SkinAppliers.isSkinsRestorerEnabled()) {
            // False only when the SkinsRestorer marker files were just created; no applier is
            // created until the next start.
            if (!setupSkinsRestorer()) {
                return; // SkinsRestorer API was just enabled, waiting for a restart
            }
        }
        skinApplier = SkinAppliers.create(plugin);
        if (skinApplier != null) {
            // The field is neither final nor effectively final, so the lambda captures a local
            // copy.
            final PlayerSkinApplier applier = skinApplier;
            plugin.getLogger().info(() -> "Applying skins with " + applier.getName() + ".");
        }
    }

    /**
     * Enables the SkinsRestorer API and applies the recommended SkinsRestorer settings once, so the operator may
     * enforce a different policy in SkinsRestorer's config.yml afterwards.
     *
     * @return {@code true} if skins may be applied
     */
    private boolean setupSkinsRestorer() {
        // The SkinsRestorer folder is a sibling of this plugin's data folder; a null data folder
        // throws here.
        File skinsRestorerFolder = new File(Objects.requireNonNull(plugin.getSharedDataFolder()).getParentFile(), "SkinsRestorer");
        File skinStorageFile = new File(skinsRestorerFolder, "enableSkinStorageAPI.txt");
        File proxyModeFile = new File(skinsRestorerFolder, "disableProxyMode.txt");
        try {
            if (!skinsRestorerFolder.exists() && !skinsRestorerFolder.mkdirs()) {
                throw new IOException("Unable to create " + skinsRestorerFolder);
            }
            boolean fileCreated = skinStorageFile.createNewFile();
            // Both files are always attempted, because |= evaluates its right side too. If either
            // is new, SkinsRestorer has not read it yet and a restart is needed.
            fileCreated |= proxyModeFile.createNewFile();
            if (fileCreated) {
                // Fresh creation, thus SkinsRestorer is not activated, yet. Need to restart to enable.
                plugin.getLogger().severe("SkinsRestorer is running in proxy mode, but API is not yet enabled. Enabling SkinsRestorer API. Please restart the server and try again! Thank you!");
                return false;
            }
        } catch (Exception e) {
            // After a failure the method still goes on to configure and returns true.
            plugin.getLogger().log(Level.SEVERE, e, () -> "Unable to enable SkinsRestorer API. Please create the file " + skinStorageFile.getAbsolutePath() + " and " + proxyModeFile.getAbsolutePath() + " manually!");
        }

        try {
            // Reached when both files already existed, or when creating them failed. The marker
            // lives in this plugin's folder, so deleting it re-applies the settings.
            SkinsRestorerConfigurator.configure(
                    new File(skinsRestorerFolder, "config.yml"),
                    new File(plugin.getSharedDataFolder(), ".skinsrestorer-configured"),
                    plugin.getLogger()
            );
        } catch (Exception e) {
            // A configuration failure does not stop skins from being applied.
            plugin.getLogger().log(Level.SEVERE, "Unable to configure SkinsRestorer plugin. Please make sure to use the lastest version of SkinsRestorer!", e);
        }
        return true;
    }

    /** The Licence ID from the config. */
    private String getLicenceId() {
        return plugin.getConfig().getString("Licence_Id", "").trim();
    }

    /** The Server ID from the config. */
    private String getServerId() {
        return plugin.getConfig().getString("Server_Id", "").trim();
    }

    /** The Server Secret from the config. */
    private String getServerSecret() {
        // A null value becomes "", which the config validation then reports as missing.
        String secret = plugin.getConfig().getString("Server_Secret", "");
        return secret == null ? "" : secret.trim();
    }

    /**
     * Establishes the WebSocket connection to the backend and (re)builds the online player list.
     *
     * @return {@code true} if the connection attempt was started
     */
    public boolean connect() {
        List<String> errors = getConfigErrors();
        if (!errors.isEmpty()) {
            // With an incomplete config the connection is not attempted; a hint on how to fix it is logged instead.
            plugin.getLogger().severe("==========================================================");
            plugin.getLogger().severe("SkinCreator is not configured correctly and will NOT connect:");
            for (String error : errors) {
                plugin.getLogger().severe(" - " + error);
            }
            plugin.getLogger().severe("Create a setup code for this server at https://dashboard.service.example and run 'sc applyconfig <code>' in the console, or copy the Server ID, Licence ID and Server Secret into plugins/" + plugin.getName() + "/config.yml and restart the server.");
            plugin.getLogger().severe("==========================================================");
            return false;
        }
        // NPCs are left out of the player list sent with the first connection.
        backendSocket.setOnlinePlayers(Bukkit.getOnlinePlayers().stream()
                .filter(player -> !Npcs.isNpc(player))
                .map(Player::getUniqueId)
                .collect(Collectors.toList()));
        backendSocket.connect();
        return true;
    }

    /**
     * Replaces the backend WebSocket connection with a new one built from the current config. The old connection is
     * closed asynchronously before the new one connects with the players that are online right now.
     * Returns the new connection (or {@code null} if the config is incomplete).
     */
    @Nullable
    public BackendWebSocketService reconnect() {
        List<String> errors = getConfigErrors();
        // With an incomplete config, the current connection is kept untouched.
        if (!errors.isEmpty()) {
            plugin.getLogger().severe("SkinCreator is not configured correctly and will NOT connect:");
            for (String error : errors) {
                plugin.getLogger().severe(" - " + error);
            }
            return null;
        }
        BackendWebSocketService oldSocket = backendSocket;
        // Licence, server id, secret and URL are re-read, so config edits take effect here.
        BackendWebSocketService newSocket = new BackendWebSocketService(plugin, this, skinRepository,
                resolveBackendUrl(), getServerId(), getLicenceId(), getServerSecret());
        // Captured on the calling thread before the async hand-off.
        List<UUID> onlinePlayerIds = Bukkit.getOnlinePlayers().stream().filter(player -> !Npcs.isNpc(player))
                .map(Player::getUniqueId).collect(Collectors.toList());
        // Keep the old connection reachable for shutdown() while its close runs.
        previousBackendSocket = oldSocket;
        backendSocket = newSocket;
        // The old socket is closed before the new one connects, so the two are never connected at
        // once. The online list is set before connect().
        plugin.runAsync(() -> {
            oldSocket.shutdown();
            previousBackendSocket = null;
            newSocket.setOnlinePlayers(onlinePlayerIds);
            newSocket.connect();
        });
        // Returned at once; the new socket is not connected yet.
        return newSocket;
    }

    public String getBackendBaseUrl() {
        return PluginSetupClient.normalizeUrl(resolveBackendUrl());
    }

    /**
     * Handles a player join: requests their current skins from the backend. If the request could not be sent, the
     * skin is loaded right away; otherwise it is loaded after a short delay if the backend is still awaited.
     */
    public void onPlayerJoin(Player player) {
        DebugLog.log(plugin, () -> "Player " + player.getName() + " joined \u2013 fetching skins from backend.");
        // Marked before the request, so the backend reply and the delayed check below see the
        // join.
        backendSocket.addOnlinePlayer(player.getUniqueId());
        // False means the request was not sent, so the locally cached skin is loaded without
        // waiting.
        if (!backendSocket.requestPlayerSkins(player.getUniqueId(), PlayerLocale.get(player))) {
            loadPlayerSkin(player);
            return;
        }
        // Give the socket a moment — a message for this player might still be on its way.
        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && backendSocket.isPlayerSkinRequestPending(player.getUniqueId())) {
                loadPlayerSkin(player);
            }
        }, 60L);
    }

    /**
     * Loads the skin of a player: the applied skin if one is known, otherwise the last known skin from the local cache.
     */
    void loadPlayerSkin(Player player) {
        UUID uuid = player.getUniqueId();
        if (hasAppliedSkin(uuid)) {
            refreshSkin(player);
            return;
        }
        // The lookup is registered before loading, and its result is dropped if the lookup is no
        // longer active when it arrives.
        offlineSkinCache.beginLookup(uuid);
        // The load callback may run off the main thread, so the result is applied through runSync.
        offlineSkinCache.load(uuid, skinProperty -> plugin.runSync(() -> {
            if (!player.isOnline() || !offlineSkinCache.isLookupActive(uuid)) {
                return;
            }
            // Checked again, because an applied skin may have arrived while the cache was loading.
            // A missing cache entry falls back to refreshSkin().
            if (skinProperty != null && !hasAppliedSkin(uuid)) {
                applyCachedSkin(player, skinProperty);
            } else {
                refreshSkin(player);
            }
        }));
    }

    /** Applies the last applied skin from the local cache while the backend did not answer. */
    private void applyCachedSkin(Player player, CachedSkinTexture texture) {
        DebugLog.log(plugin, () -> "Backend has no answer for " + player.getName() + ", applying the last known skin '" + texture.getSkinName() + "' from the local skin cache.");
        applySkinProperty(player, texture.toSkinProperty());
        // Marked as restored, so that a later resolve without a backend skin reverts to vanilla
        // instead of keeping the stale cached skin.
        offlineSkinCache.markRestored(player.getUniqueId());
    }

    /** Whether the player has an applied skin in the repository. */
    private boolean hasAppliedSkin(UUID uuid) {
        return skinRepository.getSkins(uuid).stream().anyMatch(Skin::isApplied);
    }

    /**
     * Persists the applied skin in the offline cache so it can be restored while the backend is unreachable.
     */
    private void cacheSkin(UUID player, Skin skin) {
        SkinProperty property = skin.getSkinProperty();
        if (property != null) {
            // Synthetic skins have no backend id, so they are stored with a null id.
            offlineSkinCache.store(player, skin.isSynthetic() ? null : skin.getUuid(), skin.getName(), property);
        }
    }

    /**
     * Drops the cached skin of a player.
     */
    private void resetCachedSkin(UUID uuid) {
        offlineSkinCache.clearRestored(uuid);
        offlineSkinCache.invalidate(uuid);
    }

    /**
     * Refreshes the skin of the player.
     */
    public void refreshSkin(Player player) {
        applyResolvedSkin(player, false);
    }

    /** Like {@link #refreshSkin(Player)}, but ends with a vanilla skin instead of leaving it untouched. */
    public void forceRefreshSkin(Player player) {
        applyResolvedSkin(player, true);
    }

    private void applyResolvedSkin(Player player, boolean forceVanilla) {
        UUID uuid = player.getUniqueId();
        // Whether a skin from the offline cache was restored for this player.
        boolean hadOfflineSkin = offlineSkinCache.clearRestored(uuid);
        // First try the applied skin.
        Optional<Skin> appliedSkin = skinRepository.getSkins(uuid).stream()
                .filter(Skin::isApplied).findFirst();

        if (appliedSkin.isPresent()) {
            DebugLog.log(plugin, () -> "Applying current skin '" + appliedSkin.get().getName() + "' to " + player.getName() + ".");
            applySkinProperty(player, appliedSkin.get().getSkinProperty());
            cacheSkin(uuid, appliedSkin.get());
            return;
        }

        // When player has not applied a skin, he gets either the default skin or a vanilla skin.
        if (backendSocket.hasReceivedSkins(uuid)) {
            offlineSkinCache.invalidate(uuid); // drop a remaining entry from the offline cache
        }
        SkinProperty defaultSkin = backendSocket.getDefaultSkin();
        if (defaultSkin != null && !backendSocket.isDefaultSkinOptedOut(uuid)) {
            DebugLog.log(plugin, () -> "Applying server default skin to " + player.getName() + ".");
            applySkinProperty(player, defaultSkin);
        } else if (forceVanilla || hadOfflineSkin) {
            DebugLog.log(plugin, () -> "No custom or default skin applies to " + player.getName() + " anymore, reverting to vanilla skin.");
            applyVanillaSkin(player, false);
        } else if (canUsePremiumFallback(player)) {
            DebugLog.log(plugin, () -> "No custom or default skin for " + player.getName() + ", applying the skin of the premium account with this name.");
            applyVanillaSkin(player, false);
        } else {
            // The skin is left untouched here.
            DebugLog.log(plugin, () -> "No applied skin found in cache for " + player.getName() + ", skipping.");
        }
    }

    /**
     * Whether the premium account with the player's name may supply the skin: only for offline-mode players on
     * offline-mode servers without SkinsRestorer, before the backend answered, and once per session.
     */
    private boolean canUsePremiumFallback(Player player) {
        UUID uuid = player.getUniqueId();
        // Version 3 is the name-based UUID of offline-mode players. fallbackAttempted.add() comes
        // last, so the slot is used only when every other condition holds.
        return !isOnlineMode()
                && uuid.version() == 3
                && !SkinAppliers.isSkinsRestorerEnabled()
                && !backendSocket.hasReceivedSkins(uuid)
                && fallbackAttempted.add(uuid);
    }

    private static final class RecentApply {
        private final String value;
        private final long appliedAtMillis;

        private RecentApply(String value, long appliedAtMillis) {
            this.value = value;
            this.appliedAtMillis = appliedAtMillis;
        }
    }


    /**
     * Applies the server default skin to a player.
     *
     * @param player the player
     * @param value the default skin texture value
     * @param signature the default skin signature
     */
    public void applyDefaultSkin(Player player, String value, String signature) {
        // The backend assigned a default skin, thus the player has no applied skin and the offline cache can be invalidated.
        resetCachedSkin(player.getUniqueId());
        // The backend default always gets the name "Default Skin".
        applySkinProperty(player, new SkinProperty("Default Skin", value, signature));
    }

    /**
     * Selects a skin on the backend for a player if it has a backend id. Synthetic skins cannot be selected,
     * thus the player's skins are refetched.
     */
    private void selectSkinOnBackend(Player player, Skin skin) {
        if (skin.isSynthetic()) {
            DebugLog.log(plugin, () -> "Skin '" + skin.getName() + "' of " + player.getName() + " has no backend id yet, refetching the player's skins instead of selecting it.");
            backendSocket.requestPlayerSkins(player.getUniqueId(), PlayerLocale.get(player));
            return;
        }
        backendSocket.selectPlayerSkin(player.getUniqueId(), skin.getUuid(), PlayerLocale.get(player));
    }

    /**
     * Clears a player's skins, notifies the backend and applies the vanilla skin.
     */
    public void clearSkins(Player player) {
        // Repository and offline cache are cleared before the vanilla skin is applied, so nothing
        // re-applies the old skin. The in-game flag makes the player get a message.
        skinRepository.clearSkins(player.getUniqueId());
        resetCachedSkin(player.getUniqueId());
        backendSocket.resetPlayerSkin(player.getUniqueId(), PlayerLocale.get(player));
        applyVanillaSkin(player, true);
    }

    /**
     * When a player logs in, remembers the vanilla skin from the login textures. Where these are not available, the
     * vanilla skin is looked up asynchronously.
     */
    public void onLogin(Player player) {
        UUID uuid = player.getUniqueId();
        boolean skinsRestorer = SkinAppliers.isSkinsRestorerEnabled();
        // With SkinsRestorer active, login textures are ignored and a lookup always follows.
        SkinProperty loginTextures = skinsRestorer ? null : LoginTextures.getTextures(player);

        if (loginTextures != null) {
            // remember the textures the player logged in with
            vanillaSkins.put(uuid, loginTextures);
            return;
        }

        // Without SkinsRestorer, a non-version-3 UUID with no login textures gets no lookup.
        if (!skinsRestorer && uuid.version() != 3) {
            // without SkinsRestorer only offline-mode players need a lookup
            return;
        }

        final String playerName = player.getName();
        // Read on the main thread and captured before the async task.
        final boolean onlineMode = isOnlineMode();
        plugin.runAsync(() -> fetchVanillaSkin(player, uuid, playerName, onlineMode));
    }

    /** Resolves and caches the vanilla skin off the main thread. */
    @Nullable
    private SkinProperty fetchVanillaSkin(Player player, UUID uuid, String playerName, boolean onlineMode) {
        return vanillaSkins.resolve(uuid, () -> lookupVanillaSkin(uuid, playerName, onlineMode), player::isOnline);
    }

    /**
     * Reverts the skin of a player to the vanilla skin (or skinsrestored skin if skins restorer is active).
     *
     * @param resetTriggeredInGame If reset was triggered in-game via command (thus the player gets a message).
     */
    public void applyVanillaSkin(Player player, boolean resetTriggeredInGame) {
        UUID uuid = player.getUniqueId();
        String playerName = player.getName();
        // A cached skin is applied at once. Otherwise the lookup runs async and applying hops back
        // to the main thread.
        SkinProperty cachedSkinProperty = vanillaSkins.get(uuid);
        if (cachedSkinProperty != null) {
            applyVanillaProperty(player, cachedSkinProperty, resetTriggeredInGame);
            return;
        }
        // Not cached yet, resolve the skin asynchronously.
        boolean onlineMode = isOnlineMode();
        plugin.runAsync(() -> {
            // May be null; applyVanillaProperty() then warns and, for in-game resets, tells the
            // player to rejoin.
            final SkinProperty vanillaSkinProperty = fetchVanillaSkin(player, uuid, playerName, onlineMode);
            plugin.runSync(() -> applyVanillaProperty(player, vanillaSkinProperty, resetTriggeredInGame));
        });
    }

    private void applyVanillaProperty(Player player, SkinProperty vanillaSkinProperty, boolean resetTriggeredInGame) {
        String playerName = player.getName();
        // The player may have left during the async lookup.
        if (!player.isOnline()) {
            return;
        }
        // The player may have picked a skin while the lookup was running — never overwrite it with a revert.
        if (!isVanillaSkinCurrent(player)) {
            DebugLog.log(plugin, () -> "Skin of " + playerName + " changed during the vanilla skin lookup, not reverting to vanilla.");
            return;
        }
        if (vanillaSkinProperty != null) {
            applySkinProperty(player, vanillaSkinProperty);
            if (resetTriggeredInGame) {
                player.sendMessage(messages.getMessage("Normal_Skin_Applied"));
            }
        } else {
            plugin.getLogger().warning(() -> "Could not determine the vanilla skin of " + playerName + " (offline-mode server or Mojang API unreachable). It is shown after a rejoin.");
            if (resetTriggeredInGame) {
                player.sendMessage(messages.getMessage("Normal_Skin_After_Rejoin"));
            }
        }
    }

    /** Whether the player still is without a skin of his own — called back on the main thread. */
    private boolean isVanillaSkinCurrent(Player player) {
        // True only when the player has no applied skin and no active server default skin.
        if (skinRepository.getSkins(player.getUniqueId()).stream().anyMatch(Skin::isApplied)) {
            return false;
        }
        return backendSocket.getDefaultSkin() == null || backendSocket.isDefaultSkinOptedOut(player.getUniqueId());
    }

    /**
     * Looks up the vanilla skin by UUID at Mojang, via SkinsRestorer or by name at Mojang.
     */
    @Nullable
    SkinProperty lookupVanillaSkin(UUID uuid, String playerName, boolean onlineMode) {
        // First try the Mojang API by UUID.
        if (onlineMode || uuid.version() != 3) {
            // Skipped for version-3 UUIDs on offline-mode servers, because such a UUID is not an
            // account id.
            SkinProperty skinProperty = mojangApi.getSkinByUuid(uuid.toString());
            if (skinProperty != null) {
                return skinProperty;
            }
        }

        // Alternatively, get the skin from SkinsRestorer.
        try {
            SkinProperty skinFromRestorer = SkinAppliers.getSkinFromRestorer(uuid, playerName, onlineMode);
            if (skinFromRestorer != null) {
                return skinFromRestorer;
            }
        } catch (Exception | Error e) {
            // Error is caught too, so a SkinsRestorer that fails to load only logs at FINE and the
            // lookup goes on.
            plugin.getLogger().log(Level.FINE, e, () -> "SkinsRestorer could not resolve a skin for " + playerName);
        }

        // At this point, no skin could be resolved by uuid or skinsrestorer, thus try by name as fallback.
        if (onlineMode && uuid.version() != 3 || SkinAppliers.isSkinsRestorerEnabled()) {
            return null;
        }
        return mojangApi.getSkinByName(playerName);
    }

    private static boolean isOnlineMode() {
        try {
            return Bukkit.getOnlineMode();
        } catch (Exception | Error e) {
            // Any failure counts as online mode, which turns off the premium fallback and the
            // name-lookup path.
            return true; // if unknown, assume online mode
        }
    }

    /** Whether the backend is currently reachable. */
    public boolean isBackendConnected() {
        return backendSocket.isConnected();
    }

    /** Whether the backend disables resetting to the vanilla skin. */
    public boolean isResetDisabled() {
        return backendSocket.isDisableVanillaSkinReset();
    }

    public Environment getEnvironment() {
        return environment;
    }

    /**
     * Enables the server default skin for a player and tells the player the outcome.
     */
    public DefaultSkinResult selectDefaultSkin(Player player) {
        // The request goes to the backend before the local checks; the returned result reflects
        // only local state.
        backendSocket.enableDefaultSkin(player.getUniqueId(), PlayerLocale.get(player));
        if (backendSocket.getDefaultSkin() == null) {
            player.sendMessage(messages.getMessage("Default_Skin_Not_Configured"));
            return DefaultSkinResult.NO_DEFAULT_SKIN;
        }
        if (hasAppliedSkin(player.getUniqueId())) {
            player.sendMessage(messages.getMessage("Default_Skin_Custom_Skin_Selected"));
            return DefaultSkinResult.CUSTOM_SKIN_SELECTED;
        }
        player.sendMessage(messages.getMessage("Default_Skin_Enabled"));
        return DefaultSkinResult.ENABLED;
    }

    /**
     * Applies a skin property directly to a player.
     *
     * @param player the player
     * @param skinProperty the skin property
     */
    private void applySkinProperty(Player player, SkinProperty skinProperty) {
        // Name, value and signature are all required; if one is missing the skin is logged and
        // skipped.
        if (skinProperty.getName() == null || skinProperty.getValue() == null || skinProperty.getSignature() == null) {
            plugin.getLogger().severe(() -> "SkinProperty of skin " + (skinProperty.getName() == null ? "null" : skinProperty.getName()) + " not set!");
            return;
        }
        if (skinApplier == null) {
            plugin.getLogger().severe("SkinApplier not initialized!");
            return;
        }
        final PlayerSkinApplier applier = skinApplier;
        final long now = System.currentTimeMillis();
        final RecentApply recent = recentApplies.get(player.getUniqueId());
        if (recent != null
                && recent.value.equals(skinProperty.getValue())
                && now - recent.appliedAtMillis < 2_000L) {
            DebugLog.log(plugin, () -> "Skin '" + skinProperty.getName() + "' was just applied to " + player.getName() + ", skipping the duplicate.");
            return;
        }
        // Mark the skin before applying it.
        recentApplies.put(player.getUniqueId(), new RecentApply(skinProperty.getValue(), now));
        DebugLog.log(plugin, () -> "Applying skin '" + skinProperty.getName() + "' to " + player.getName() + " with " + applier.getName() + ".");
        try {
            applier.applySkin(player, skinProperty.getValue(), skinProperty.getSignature());
            DebugLog.log(plugin, () -> "Applied skin '" + skinProperty.getName() + "' to " + player.getName() + ".");
        } catch (Exception | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, e, () -> "Unable to apply skin '" + skinProperty.getName() + "' to " + player.getName() + " with " + applier.getName() + "!");
        }
    }

    /**
     * Applies the skin and the backend gets notified about the new primary skin.
     *
     * @param player the player
     * @param skin the skin to apply
     */
    public void applySkin(Player player, Skin skin) {
        applyStoredSkin(player, skin);
        // The skin is applied locally first; the backend selection follows.
        selectSkinOnBackend(player, skin);
    }

    /**
     * Applies an already stored skin to a player. The skin is not selected on the backend.
     *
     * @param player the player
     * @param skin the stored skin to apply
     */
    public void applyStoredSkin(Player player, Skin skin) {
        // The restored flag is cleared so that a later refresh does not treat this skin as a stale
        // cache entry.
        offlineSkinCache.clearRestored(player.getUniqueId());
        applySkinProperty(player, skin.getSkinProperty());
        cacheSkin(player.getUniqueId(), skin);
        // Marked applied in the repository after applying, so hasAppliedSkin() and refreshes now
        // pick this skin.
        skinRepository.markApplied(player.getUniqueId(), skin.getUuid());
        backendSocket.completePlayerSkinRequest(player.getUniqueId());
        player.sendMessage(messages.getMessage("Skin_Applied", "skin_name", skin.getName()));
    }

    /**
     * Gets the primary skin for a player.
     *
     * @param player the player
     * @return Optional containing the skin or empty
     */
    public Optional<Skin> getSkin(UUID player) {
        // Returns the primary skin, which is not necessarily the applied one.
        return skinRepository.getSkins(player).stream()
                .filter(Skin::isPrimary)
                .findFirst();
    }

    /**
     * Shuts down all services.
     */
    public void shutdown() {
        inventoryService.shutdown();
        backendSocket.shutdown();
        // Read into a local, because the reconnect task may set the field to null concurrently.
        BackendWebSocketService previous = previousBackendSocket;
        if (previous != null) {
            previous.shutdown();
        }
        offlineSkinCache.shutdown();
        vanillaSkins.shutdown();
    }

    /**
     * Cleans up cached skin data for a player when they leave the server.
     *
     * @param player the player who quit
     */
    public void onPlayerQuit(Player player) {
        // All per-player state is dropped here, including the dedupe entry and the
        // once-per-session fallback slot.
        skinRepository.clearSkins(player.getUniqueId());
        offlineSkinCache.unload(player.getUniqueId());
        backendSocket.forgetPlayer(player.getUniqueId());
        fallbackAttempted.remove(player.getUniqueId());
        recentApplies.remove(player.getUniqueId());
        vanillaSkins.remove(player.getUniqueId());
    }

    /**
     * Opens the skin inventory GUI for a player.
     *
     * @param player the player
     */
    public void openSkinInventory(Player player) {
        inventoryService.openSkinMenu(player, 1);
    }

    /**
     * Requests a token from the backend and sends the player a link to configure their skin.
     *
     * @param player the player
     */
    public void sendConfigureLink(Player player) {
        List<String> permissions = permissionService.getPermissions(player);
        // Resolved before the request, on the calling thread.
        String frontendUrl = getFrontendUrl();
        // The callback may run off the main thread, so it hops back through runSync. A blank
        // backend message is replaced by the status-based key.
        Consumer<String> showErrorMessage = message -> plugin.runSync(() -> {
            if (player.isOnline()) {
                player.sendMessage(StringUtil.isBlank(message)
                        ? messages.getMessage(getUnavailableMessageKey())
                        : formatMessage(message));
            }
        });
        boolean sent = backendSocket.requestPlayerToken(player.getUniqueId(), player.getName(), PlayerLocale.get(player), permissions, response -> {
            if (response.getToken() == null) {
                showErrorMessage.accept(null);
                return;
            }
            String link = frontendUrl + "?token=" + response.getToken();
            plugin.runSync(() -> {
                try {
                    player.spigot().sendMessage(messages.getComponents("Click_To_Configure_Skin", "url", link));
                } catch (Error e) {
                    // Non-Spigot server software — fall back to plain text.
                    player.sendMessage(messages.getMessage("Configure_Skin_Console", "url", link));
                }
            });
        }, showErrorMessage);
        // A request that was not sent is answered at once, on the calling thread.
        if (!sent) {
            player.sendMessage(messages.getMessage(getUnavailableMessageKey()));
        }
    }

    /**
     * Sends a message to the player if he is online. The player lookup happens on the main thread.
     */
    public void sendMessageTo(UUID playerId, String message) {
        plugin.runSync(() -> {
            Player player = Bukkit.getPlayer(playerId);
            if (player != null && player.isOnline()) {
                player.sendMessage(formatMessage(message));
            }
        });
    }

    /**
     * Formats a backend message with the plugin prefix as red text.
     */
    String formatMessage(String message) {
        String prefix = messages.getPrefix();
        // An empty prefix adds no leading space. The prefix "[SC]" gives "[SC] " followed by red
        // text.
        return (prefix.isEmpty() ? "" : prefix + " ") + ChatColor.RED + message;
    }

    /**
     * Picks the message key matching the backend status of the last failed authentication.
     */
    String getUnavailableMessageKey() {
        String status = backendSocket.getSuspensionReason();
        if (status == null) {
            return "Backend_Unavailable";
        }
        // A null status means no failed authentication is known. The two licence statuses map to
        // the expiry message, and any other status maps to the suspended message.
        return ("LICENCE_EXPIRED".equals(status) || "LICENCE_SERVER_MISMATCH".equals(status))
                ? "Service_Licence_Expired"
                : "Service_Suspended";
    }

    String getFrontendUrl() {
        String resolved = frontendUrl;
        // Usually set by the constructor; resolving again here gives the same result while the
        // config is unchanged.
        if (resolved == null) {
            // The constructor normally resolves the url already.
            resolved = resolveFrontendUrl();
            frontendUrl = resolved;
        }
        return resolved;
    }

    /** Resolves the frontend URL: configured Frontend_Url or environment based default. */
    String resolveFrontendUrl() {
        String configuredUrl = plugin.getConfig().getString("Frontend_Url", "");
        if (!StringUtil.isBlank(configuredUrl)) {
            // Trimmed, and one trailing slash is removed, because the link is built as url +
            // "?token=". A value ending in "//" keeps one slash.
            return stripTrailingSlash(configuredUrl.trim());
        }
        if (environment == Environment.LOCAL) {
            return "http://localhost:8060";
        } else if (environment == Environment.DEVELOPMENT) {
            return "https://app-dev.service.example";
        }
        return "https://app.service.example";
    }

    private static String stripTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * The result of an in-game default skin selection request.
     */
    public enum DefaultSkinResult {
        /** The default skin was enabled and will be applied to the player. */
        ENABLED,
        /** The player kept his/her own skin, the default skin was not applied. */
        CUSTOM_SKIN_SELECTED,
        /** No default skin is configured on the server. */
        NO_DEFAULT_SKIN
    }

    private String resolveBackendUrl() {
        String configuredUrl = plugin.getConfig().getString("Backend_Url", "");
        if (!StringUtil.isBlank(configuredUrl)) {
            // Trimmed only; no trailing slash is stripped here.
            return configuredUrl.trim();
        }
        if (environment == Environment.LOCAL) {
            return "ws://localhost:8080/ws/server";
        } else if (environment == Environment.DEVELOPMENT) {
            return "wss://api-dev.service.example/ws/server";
        } else {
            return "wss://api.service.example/ws/server";
        }
    }

}
