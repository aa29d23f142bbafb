/*
 * Coordinates which skin a player shows on a Bukkit server. A backend websocket service supplies
 * each player's skins, a repository records which one is applied, and a per-player offline cache
 * supplies the last known texture when the backend does not answer in time. The constructor reads
 * config and builds the collaborators, start() picks the skin applier and loads the offline cache,
 * and connectBackend() checks the credentials before connecting. Joins, selections, resets and
 * fallbacks all end in applySkinProperty, the only method here that calls the applier. Per-player
 * state in recentApplies and premiumFallbackPlayers is cleared in onPlayerQuit.
 */
package de.fendebex.skincreator.services;

import de.fendebex.skincreator.BukkitApplication;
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

public class SkinService {

    private final BukkitApplication plugin;
    private final MessageManager messages;
    private final ISkinRepository skinRepository;
    private final SkinInventoryService inventoryService;
    private final PermissionService permissionService;
    private final MojangAPI mojangApi;
    private final OfflineSkinCache offlineCache;
    private final BackendWebSocketService backendService;
    private final Environment environment;
    /**
     * Last texture value and time applied per player; applySkinProperty uses it to drop a repeat
     * of the same value within 2000 ms. Entries are removed when the player quits.
     */
    private final Map<UUID, RecentApply> recentApplies;
    /**
     * Players who already got the premium-name fallback. Set.add returns false for a player
     * already present, so the fallback fires at most once per player until they quit.
     */
    private final Set<UUID> premiumFallbackPlayers;

    /**
     * Set in the constructor; getFrontendUrl resolves it again only if it is null.
     */
    private @Nullable String frontendUrl;
    /**
     * Stays null until start() runs initSkinApplier, and stays null if SkinsRestorer proxy mode
     * first needs a restart or createApplier returns null; applySkinProperty then logs and applies
     * nothing.
     */
    private @Nullable PlayerSkinApplier skinApplier;

    public SkinService(BukkitApplication plugin, MessageManager messages) {
        this.plugin = plugin;
        this.messages = messages;
        this.recentApplies = new HashMap<>();
        this.premiumFallbackPlayers = ConcurrentHashMap.newKeySet();

        // The environment must be known before resolveFrontendUrl and, further down,
        // resolveBackendUrl run, because both read it to pick their default URLs.
        environment = detectEnvironment();
        frontendUrl = resolveFrontendUrl();

        File configFile = new File(plugin.getSharedDataFolder(), "config.yml");
        new BukkitYamlConfiguration().load(configFile);

        var licenceId = readLicenceId();
        var serverId = readServerId();

        // The repository is created first because the inventory service and the backend service
        // below are handed the same instance.
        skinRepository = new CachedSkinRepository();
        offlineCache = new OfflineSkinCache(new File(plugin.getSharedDataFolder(), "skin-cache"), plugin.getLogger());
        inventoryService = new SkinInventoryService(plugin, this, skinRepository, messages);
        permissionService = new PermissionService();
        mojangApi = new MojangAPI();
        backendService = new BackendWebSocketService(plugin, this, skinRepository, resolveBackendUrl(),
                licenceId, serverId, readServerSecret());
    }

    /**
     * Marker files in the shared data folder pick the environment: local.txt wins if both files
     * exist, and with neither file the result is PRODUCTION.
     */
    public Environment detectEnvironment() {
        if (new File(plugin.getSharedDataFolder(), "local.txt").exists()) {
            return Environment.LOCAL;
        }
        if (new File(plugin.getSharedDataFolder(), "dev.txt").exists()) {
            return Environment.DEVELOPMENT;
        }
        return Environment.PRODUCTION;
    }

    /**
     * The applier is set up before the offline cache is loaded; skins applied before start() runs
     * are only logged as errors, because skinApplier is still null.
     */
    public void start() {
        initSkinApplier();

        offlineCache.load();
    }

    private void initSkinApplier() {
        // In proxy mode the applier is created only if configureSkinsRestorer returns true; on the
        // run that first creates the API files it returns false and skinApplier stays null until a
        // restart.
        if (SkinAppliers.isSkinsRestorerProxyMode()) {
            if (!configureSkinsRestorer()) {
                return;
            }
        }

        skinApplier = SkinAppliers.createApplier(plugin);

        if (skinApplier != null) {
            PlayerSkinApplier applier = skinApplier;
            plugin.getLogger().info(() -> "Applying skins with " + applier.getName() + ".");
        }
    }

    /**
     * Returns false only when it had to create at least one of the two marker files in the sibling
     * SkinsRestorer folder. If the folder or files cannot be created, the error is logged and the
     * method still goes on to configure SkinsRestorer and returns true. Configuration errors are
     * logged, never thrown.
     */
    private boolean configureSkinsRestorer() {
        File restorerFolder = new File(Objects.requireNonNull(plugin.getSharedDataFolder()).getParentFile(), "SkinsRestorer");
        File enableApiFile = new File(restorerFolder, "enableSkinStorageAPI.txt");
        File disableProxyFile = new File(restorerFolder, "disableProxyMode.txt");
        try {
            if (!restorerFolder.exists() && !restorerFolder.mkdirs()) {
                throw new IOException("Unable to create " + restorerFolder);
            }
            // Both files are created in separate statements, so one pass creates whichever of the
            // two is missing.
            boolean enableApiCreated = enableApiFile.createNewFile();
            boolean disableProxyCreated = disableProxyFile.createNewFile();
            if (enableApiCreated || disableProxyCreated) {
                plugin.getLogger()
                        .severe("SkinsRestorer is running in proxy mode, but API is not yet enabled. Enabling " +
                                "SkinsRestorer API. Please restart the server and try again! Thank you!");
                return false;
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, e,
                    () -> "Unable to enable SkinsRestorer API. Please create the file " + enableApiFile.getAbsolutePath
                            () + " and " + disableProxyFile.getAbsolutePath() + " manually!");
        }

        try {
            SkinsRestorerConfigurator.configure(new File(restorerFolder, "config.yml"), new File(plugin.getSharedDataFolder(), ".skinsrestorer-configured"), plugin.getLogger());
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Unable to configure SkinsRestorer plugin. Please make sure to use the lastest version of SkinsRestorer!", e);
        }

        return true;
    }

    /**
     * A missing key yields the empty default, which trims to an empty string.
     */
    private String readLicenceId() {
        return plugin.getConfig().getString("Licence_Id", "").trim();
    }

    private String readServerId() {
        return plugin.getConfig().getString("Server_Id", "").trim();
    }

    private String readServerSecret() {
        // Unlike the two readers above, this one checks for null before trimming, so it returns an
        // empty string even if getString gives null.
        String secret = plugin.getConfig().getString("Server_Secret", "");
        return secret == null ? "" : secret.trim();
    }

    /**
     * Returns false without touching the backend when ConfigValidator reports any problem, logging
     * every problem inside a framed block with instructions. Otherwise the players already online
     * are registered and the connection is opened.
     */
    public boolean connectBackend() {
        List<String> problems = ConfigValidator.validate(readServerId(), readLicenceId(), readServerSecret());
        if (!problems.isEmpty()) {
            plugin.getLogger().severe("==========================================================");
            plugin.getLogger().severe("SkinCreator is not configured correctly and will NOT connect:");
            for (String problem : problems) {
                plugin.getLogger().severe(" - " + problem);
            }
            plugin.getLogger().severe("Copy the Server ID, Licence ID and Server Secret of this server from "
                    + "https://dashboard.plugin-service.example into plugins/" + plugin.getName()
                    + "/config.yml and restart the server.");
            plugin.getLogger().severe("==========================================================");
            return false;
        }

        // Register the players who are already online.
        backendService.registerPlayers(Bukkit.getOnlinePlayers().stream().map(Player::getUniqueId).collect(Collectors.toList()));
        // connect() runs after registerPlayers, so the players already online are registered
        // before the connection is opened.
        backendService.connect();
        return true;
    }

    /**
     * Asks the backend for the player's skins. If the request cannot be sent, the skin is restored
     * at once. Otherwise a check runs 60 server ticks later (three seconds at the usual 20 ticks
     * per second) and restores the skin only if the backend is still being awaited for this
     * player.
     */
    public void onPlayerJoin(Player player) {
        DebugLog.log(plugin, () -> "Player " + player.getName() + " joined – fetching skins from backend.");

        backendService.handlePlayerJoin(player.getUniqueId());

        if (!backendService.requestSkins(player.getUniqueId(), PlayerLocale.getLocale(player))) {
            // The request could not be sent: restore the skin right away.
            restoreSkin(player);
            return;
        }

        Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (player.isOnline() && backendService.isAwaitingResponse(player.getUniqueId())) {
                restoreSkin(player);
            }
        }, 60L);
    }

    /**
     * A skin already marked applied in the repository is used directly. Otherwise the player is
     * marked as waiting and the offline cache is read; the callback runs on the main thread and
     * gives up if the player left or the waiting mark was cleared meanwhile by applyBestSkin,
     * persistSkin or resetSkinCache.
     */
    void restoreSkin(Player player) {
        UUID uuid = player.getUniqueId();

        if (hasAppliedSkin(uuid)) {
            applyCurrentSkin(player);
            return;
        }

        offlineCache.startWaiting(uuid);
        offlineCache.read(uuid, cached -> plugin.runSync(() -> {
            if (!player.isOnline() || !offlineCache.isWaiting(uuid)) {
                return;
            }
            // With no cached copy, or if the backend applied a skin while the read ran, the normal
            // selection in applyCurrentSkin decides.
            if (cached == null || hasAppliedSkin(uuid)) {
                applyCurrentSkin(player);
            } else {
                applyCachedSkin(player, cached);
            }
        }));
    }

    /**
     * Applies the cached texture and then tells the offline cache the entry was used.
     */
    private void applyCachedSkin(Player player, CachedSkinTexture cached) {
        DebugLog.log(plugin, () -> "Backend has no answer for " + player.getName() + ", applying the last known skin "
                + "'" + cached.getSkinName() + "' from the local skin cache.");
        applySkinProperty(player, cached.toSkinProperty());

        offlineCache.markUsed(player.getUniqueId());
    }

    /**
     * True when any skin the repository holds for this player is marked applied.
     */
    private boolean hasAppliedSkin(UUID uuid) {
        return skinRepository.getSkins(uuid).stream().anyMatch(Skin::isApplied);
    }

    /**
     * Skins without a texture are not stored. Synthetic skins are stored with a null skin id,
     * since they have no backend id yet.
     */
    private void cacheSkin(UUID uuid, Skin skin) {
        SkinProperty texture = skin.getSkinProperty();
        if (texture != null) {
            offlineCache.store(uuid, skin.isSynthetic() ? null : skin.getUuid(), skin.getName(), texture);
        }
    }

    /**
     * Stops waiting before deleting, so a pending read in restoreSkin returns without applying the
     * deleted entry.
     */
    private void resetSkinCache(UUID uuid) {
        offlineCache.stopWaiting(uuid);
        offlineCache.delete(uuid);
    }

    /**
     * Same selection as reapplyCurrentSkin, but it reverts to vanilla only if the player was
     * waiting on the offline cache.
     */
    public void applyCurrentSkin(Player player) {
        applyBestSkin(player, false);
    }

    /**
     * Forces the vanilla skin when neither a custom nor a default skin applies.
     */
    public void reapplyCurrentSkin(Player player) {
        applyBestSkin(player, true);
    }

    /**
     * Picks the first skin that applies, in this order: the skin marked applied in the repository
     * (which is also written to the offline cache), the server default unless disabled for this
     * player, the vanilla skin if forced or if the player was waiting on the offline cache, and
     * finally the one-time premium-name fallback.
     */
    private void applyBestSkin(Player player, boolean forceVanilla) {
        UUID uuid = player.getUniqueId();

        // Clearing the waiting mark first makes the pending read callback in restoreSkin return
        // without overwriting what this method applies.
        boolean hadOfflineCache = offlineCache.stopWaiting(uuid);

        Optional<Skin> currentSkin = skinRepository.getSkins(uuid).stream()
                .filter(Skin::isApplied)
                .findFirst();

        if (currentSkin.isPresent()) {
            DebugLog.log(plugin, () -> "Applying current skin '" + currentSkin.get().getName() + "' to " + player.getName() + ".");
            applySkinProperty(player, currentSkin.get().getSkinProperty());
            cacheSkin(uuid, currentSkin.get());
            return;
        }

        // The stored copy is deleted only when the backend has delivered this player's skins.
        if (backendService.hasReceivedSkins(uuid)) {
            offlineCache.delete(uuid);
        }

        SkinProperty defaultSkin = backendService.getDefaultSkin();
        // A default skin that the player has disabled is skipped, so the vanilla branches below
        // run instead.
        if (defaultSkin != null && !backendService.isDefaultSkinDisabled(uuid)) {
            DebugLog.log(plugin, () -> "Applying server default skin to " + player.getName() + ".");
            applySkinProperty(player, defaultSkin);
        } else if (forceVanilla || hadOfflineCache) {
            DebugLog.log(plugin, () -> "No custom or default skin applies to " + player.getName() + " anymore, reverting to vanilla skin.");
            applyVanillaSkin(player, false);
        } else {
            if (shouldUsePremiumFallback(player)) {
                DebugLog.log(plugin, () -> "No custom or default skin for " + player.getName() + ", applying the skin of the premium account with this name.");
                applyVanillaSkin(player, false);
            } else {
                DebugLog.log(plugin, () -> "No applied skin found in cache for " + player.getName() + ", skipping.");
            }
        }
    }

    /**
     * True only on an offline-mode server, for a version 3 (name-based) UUID, outside
     * SkinsRestorer proxy mode, and before the backend has delivered this player's skins. The set
     * add comes last, so only players who pass the other checks are recorded, and a second call
     * for the same player returns false.
     */
    private boolean shouldUsePremiumFallback(Player player) {
        UUID uuid = player.getUniqueId();

        return (!isOnlineMode()
                && uuid.version() == 3
                && !SkinAppliers.isSkinsRestorerProxyMode()
                && !backendService.hasReceivedSkins(uuid)
                && premiumFallbackPlayers.add(uuid));
    }

    /**
     * The offline cache is cleared first so that a stale texture cannot be restored later over the
     * default skin.
     */
    public void setDefaultSkin(Player player, String value, String signature) {
        resetSkinCache(player.getUniqueId());

        applySkinProperty(player, new SkinProperty("Default Skin", value, signature));
    }

    /**
     * Synthetic skins have no backend id to select, so a fresh skin request replaces the
     * selection.
     */
    private void selectSkin(Player player, Skin skin) {
        if (skin.isSynthetic()) {
            // A skin without backend id cannot be selected, so the player's skins are fetched again.
            DebugLog.log(plugin, () -> "Skin '" + skin.getName() + "' of " + player.getName() + " has no backend id yet, refetching the player's skins instead of selecting it.");
            backendService.requestSkins(player.getUniqueId(), PlayerLocale.getLocale(player));
            return;
        }

        backendService.selectSkin(player.getUniqueId(), skin.getUuid(), PlayerLocale.getLocale(player));
    }

    /**
     * Clears the applied skin locally and in the offline cache, tells the backend, and then looks
     * up the vanilla skin, notifying the player of the result.
     */
    public void resetSkin(Player player) {
        skinRepository.resetAppliedSkin(player.getUniqueId());
        resetSkinCache(player.getUniqueId());

        backendService.resetSkin(player.getUniqueId(), PlayerLocale.getLocale(player));

        applyVanillaSkin(player, true);
    }

    /**
     * The UUID, name and online mode are read on the calling thread before the async lookup; the
     * player object itself is checked again on the main thread before anything is applied.
     */
    public void applyVanillaSkin(Player player, boolean notify) {
        UUID uuid = player.getUniqueId();
        String name = player.getName();
        boolean onlineMode = isOnlineMode();

        // The lookup runs off the main thread; the result is applied on it.
        plugin.runAsync(() -> {
            SkinProperty vanillaSkin = lookupVanillaSkin(uuid, name, onlineMode);
            plugin.runSync(() -> {
                if (!player.isOnline()) {
                    return;
                }

                // Skip if a custom or default skin applies to the player by now.
                if (!isVanillaStillCorrect(player)) {
                    DebugLog.log(plugin, () -> "Skin of " + name + " changed during the vanilla skin lookup, not reverting to vanilla.");
                    return;
                }

                // A failed lookup leaves the current skin in place and, if notify is set, tells
                // the player it appears after a rejoin.
                if (vanillaSkin != null) {
                    applySkinProperty(player, vanillaSkin);

                    if (notify) {
                        player.sendMessage(messages.getMessage("Normal_Skin_Applied"));
                    }
                } else {
                    plugin.getLogger().warning(() -> "Could not determine the vanilla skin of " + name
                            + " (offline-mode server or Mojang API unreachable). It is shown after a rejoin.");

                    if (notify) {
                        player.sendMessage(messages.getMessage("Normal_Skin_After_Rejoin"));
                    }
                }
            });
        });
    }

    /**
     * Uses the same conditions as applyBestSkin: there is no applied repository skin, and either
     * no default skin exists or the player has disabled it.
     */
    private boolean isVanillaStillCorrect(Player player) {
        return skinRepository.getSkins(player.getUniqueId()).stream().noneMatch(Skin::isApplied)
                && (backendService.getDefaultSkin() == null || backendService.isDefaultSkinDisabled(player.getUniqueId()));
    }

    /**
     * Resolves the skin a player has without any custom skin: first from Mojang by UUID, then via
     * SkinsRestorer, then from Mojang by name. Returns {@code null} whenever no skin could be determined.
     */
    @Nullable
    SkinProperty lookupVanillaSkin(UUID uuid, String name, boolean onlineMode) {
        // The UUID lookup is skipped only for version 3 UUIDs on an offline-mode server. For
        // example, an offline-mode player with a name-based UUID goes straight to SkinsRestorer
        // and then to the name lookup.
        if (onlineMode || uuid.version() != 3) {
            SkinProperty property = mojangApi.getSkinByUuid(uuid.toString());

            if (property != null) {
                return property;
            }
        }

        try {
            SkinProperty property = SkinAppliers.resolveSkin(uuid, name, onlineMode);

            if (property != null) {
                return property;
            }
        } catch (Exception | Error e) {
            plugin.getLogger().log(Level.FINE, e, () -> "SkinsRestorer could not resolve a skin for " + name);
        }

        // The name lookup is used only in offline mode outside proxy mode. In online mode, null is
        // returned once both earlier steps fail.
        if (!onlineMode && !SkinAppliers.isSkinsRestorerProxyMode()) {
            return mojangApi.getSkinByName(name);
        }

        return null;
    }

    /**
     * Any failure while reading the server mode is treated as online mode.
     */
    private static boolean isOnlineMode() {
        try {
            return Bukkit.getOnlineMode();
        } catch (Exception | Error e) {
            return true;
        }
    }

    /**
     * Outcome of enableDefaultSkin, checked in this order: no default configured, custom skin
     * selected, enabled.
     */
    public enum DefaultSkinResult {
        ENABLED,
        CUSTOM_SKIN_SELECTED,
        NO_DEFAULT_SKIN
    }

    public boolean isBackendReady() {
        return backendService.isReady();
    }

    /**
     * The enable request is always sent first; the returned result and the player's message come
     * from local state afterwards, and a missing default skin takes precedence over a selected
     * custom skin.
     */
    public DefaultSkinResult enableDefaultSkin(Player player) {
        backendService.enableDefaultSkin(player.getUniqueId(), PlayerLocale.getLocale(player));

        if (backendService.getDefaultSkin() == null) {
            player.sendMessage(messages.getMessage("Default_Skin_Not_Configured"));
            return DefaultSkinResult.NO_DEFAULT_SKIN;
        } else if (hasAppliedSkin(player.getUniqueId())) {
            player.sendMessage(messages.getMessage("Default_Skin_Custom_Skin_Selected"));
            return DefaultSkinResult.CUSTOM_SKIN_SELECTED;
        }

        player.sendMessage(messages.getMessage("Default_Skin_Enabled"));
        return DefaultSkinResult.ENABLED;
    }

    /**
     * Skips, with a log entry, any property lacking a name, value or signature, and any call made
     * before an applier exists.
     */
    private void applySkinProperty(Player player, SkinProperty skinProperty) {
        if (skinProperty.getName() == null || skinProperty.getValue() == null || skinProperty.getSignature() == null) {
            plugin.getLogger().severe(() -> "SkinProperty of skin " + (skinProperty.getName() == null ? "null" : skinProperty.getName()) + " not set!");
            return;
        }
        if (skinApplier == null) {
            plugin.getLogger().severe("SkinApplier not initialized!");
            return;
        }
        PlayerSkinApplier applier = skinApplier;

        long now = System.currentTimeMillis();
        RecentApply recent = recentApplies.get(player.getUniqueId());
        // Example: if the same value was applied at t=1000 ms, a repeat at t=2500 ms (1500 ms
        // later) is skipped, while one at t=3100 ms is applied. A different value is never
        // skipped.
        if (recent != null
                && recent.skinValue.equals(skinProperty.getValue())
                && now - recent.appliedAtMillis < 2000) {
            DebugLog.log(plugin, () -> "Skin '" + skinProperty.getName() + "' was just applied to " + player.getName() + ", skipping the duplicate.");
            return;
        }
        // Stores the new value and time for this player, replacing the previous entry.
        recentApplies.put(player.getUniqueId(), new RecentApply(skinProperty.getValue(), now));

        DebugLog.log(plugin, () -> "Applying skin '" + skinProperty.getName() + "' to "
                + player.getName() + " with " + applier.getName() + ".");
        try {
            applier.apply(player, skinProperty.getValue(), skinProperty.getSignature());
            DebugLog.log(plugin, () -> "Applied skin '" + skinProperty.getName() + "' to " + player.getName() + ".");
        } catch (Exception | LinkageError e) {
            plugin.getLogger().log(Level.SEVERE, e, () -> "Unable to apply skin '" + skinProperty.getName() + "' to "
                    + player.getName() + " with " + applier.getName() + "!");
        }

    }

    /**
     * Applies and records the skin locally first, then asks the backend to select it, or to
     * refetch the skins if the skin is synthetic.
     */
    public void applySkin(Player player, Skin skin) {
        persistSkin(player, skin);

        selectSkin(player, skin);
    }

    /**
     * Stops the offline wait first so that a late cache read cannot replace this skin. The skin is
     * then applied, written to the offline cache, marked applied in the repository and reported to
     * the backend before the player is told.
     */
    public void persistSkin(Player player, Skin skin) {
        offlineCache.stopWaiting(player.getUniqueId());

        applySkinProperty(player, skin.getSkinProperty());

        cacheSkin(player.getUniqueId(), skin);

        skinRepository.setAppliedSkin(player.getUniqueId(), skin.getUuid());

        backendService.markSkinApplied(player.getUniqueId());

        player.sendMessage(messages.getMessage("Skin_Applied", "skin_name", skin.getName()));
    }

    /**
     * Returns the skin flagged primary, which is not necessarily the one currently applied.
     */
    public Optional<Skin> getSkin(UUID uuid) {
        return skinRepository.getSkins(uuid).stream()
                .filter(Skin::isPrimary)
                .findFirst();
    }

    /**
     * Inventories are closed first, then the backend is disconnected and the offline cache closed.
     */
    public void shutdown() {
        inventoryService.closeAll();

        backendService.disconnect();
        offlineCache.close();
    }

    /**
     * Drops all per-player state, so the premium fallback and duplicate check start fresh on the
     * next join.
     */
    public void onPlayerQuit(Player player) {
        skinRepository.removeSkins(player.getUniqueId());
        offlineCache.unload(player.getUniqueId());
        backendService.removePlayer(player.getUniqueId());
        premiumFallbackPlayers.remove(player.getUniqueId());
        recentApplies.remove(player.getUniqueId());
    }

    /**
     * Always opens the first page.
     */
    public void openSkinInventory(Player player) {
        inventoryService.open(player, 1);
    }

    /**
     * Requests a one-time token from the backend and sends the player a clickable link to the
     * frontend with the token appended. Errors are delivered on the main thread only if the player
     * is still online. An empty or null error message becomes the localized message chosen by
     * getErrorMessageKey, and a response without a token counts as such an error.
     */
    public void configureSkin(Player player) {
        List<String> permissions = permissionService.getPermissions(player);
        String frontend = getFrontendUrl();

        Consumer<String> onError = message -> plugin.runSync(() -> {
            if (!player.isOnline()) {
                return;
            }
            player.sendMessage(StringUtil.isEmpty(message)
                    ? messages.getMessage(getErrorMessageKey())
                    : formatMessage(message));
        });

        if (!backendService.requestToken(player.getUniqueId(), player.getName(), PlayerLocale.getLocale(player), permissions,
                response -> {
                    if (response.getToken() == null) {
                        onError.accept(null);
                        return;
                    }

                    String token = response.getToken().toString();

                    plugin.runSync(() -> {
                        // If sending the clickable component throws an Error, the same URL is sent
                        // as a plain message instead.
                        try {
                            player.spigot().sendMessage(
                                    messages.getComponent("Click_To_Configure_Skin", "url", frontend + "?token=" + token));
                        } catch (Error e) {
                            player.sendMessage(messages.getMessage("Configure_Skin_Console", "url", frontend + "?token=" + token));
                        }
                    });
                }, onError)) {
            // Reached when requestToken returns false; the error message is sent right away.
            player.sendMessage(messages.getMessage(getErrorMessageKey()));
        }
    }

    /**
     * The player is looked up on the main thread, so a player who has left by then gets nothing.
     */
    public void sendMessageToPlayer(UUID playerUUID, String message) {
        plugin.runSync(() -> {
            Player player = Bukkit.getPlayer(playerUUID);

            if (player == null || !player.isOnline()) {
                return;
            }
            player.sendMessage(formatMessage(message));
        });
    }

    /**
     * Example: with prefix "[SC]" the result is "[SC] " followed by red and the message; with an
     * empty prefix, no space is added.
     */
    String formatMessage(String message) {
        String prefix = messages.getPrefix();
        return (prefix.isEmpty() ? "" : prefix + " ") + ChatColor.RED + message;
    }

    /**
     * No error code means the backend is unavailable; the two licence codes map to the expired
     * message, and every other code maps to suspended.
     */
    String getErrorMessageKey() {
        String code = backendService.getErrorCode();
        if (code == null) {
            return "Backend_Unavailable";
        } else if ("LICENCE_EXPIRED".equals(code) || "LICENCE_SERVER_MISMATCH".equals(code)) {
            return "Service_Licence_Expired";
        }
        return "Service_Suspended";
    }

    /**
     * Caches the resolved URL in frontendUrl when it was null.
     */
    String getFrontendUrl() {
        String url = frontendUrl;
        if (url == null) {
            url = resolveFrontendUrl();
            frontendUrl = url;
        }
        return url;
    }

    /**
     * A configured value is trimmed and loses one trailing slash; otherwise the default URL
     * depends on the environment detected in the constructor.
     */
    String resolveFrontendUrl() {
        String frontendUrl = plugin.getConfig().getString("Frontend_Url", "");

        if (!StringUtil.isEmpty(frontendUrl)) {
            return stripTrailingSlash(frontendUrl.trim());
        }

        if (environment == Environment.LOCAL) {
            return "http://localhost:8060";
        } else if (environment == Environment.DEVELOPMENT) {
            return "https://app-dev.plugin-service.example";
        }

        return "https://app.plugin-service.example";
    }

    /**
     * Removes at most one slash: "a//" becomes "a/".
     */
    private static String stripTrailingSlash(String url) {
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * A configured value is trimmed but keeps any trailing slash; otherwise the default depends on
     * the environment.
     */
    private String resolveBackendUrl() {
        String backendUrl = plugin.getConfig().getString("Backend_Url", "");

        if (!StringUtil.isEmpty(backendUrl)) {
            return backendUrl.trim();
        }

        if (environment == Environment.LOCAL) {
            return "ws://localhost:8080/ws/server";
        } else if (environment == Environment.DEVELOPMENT) {
            return "wss://api-dev.plugin-service.example/ws/server";
        }

        return "wss://api.plugin-service.example/ws/server";
    }

    /**
     * Immutable record of one apply, holding the texture value and the time in epoch milliseconds,
     * used for the duplicate check in applySkinProperty.
     */
    private static final class RecentApply {
        private final String skinValue;
        private final long appliedAtMillis;

        private RecentApply(String skinValue, long appliedAtMillis) {
            this.skinValue = skinValue;
            this.appliedAtMillis = appliedAtMillis;
        }
    }
}
