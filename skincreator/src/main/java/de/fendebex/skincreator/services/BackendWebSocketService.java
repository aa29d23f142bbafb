package de.fendebex.skincreator.services;

import com.google.gson.Gson;

import de.fendebex.skincreator.entities.Environment;
import de.fendebex.skincreator.entities.Skin;
import de.fendebex.skincreator.entities.SkinProperty;
import de.fendebex.skincreator.entities.websocket.ApplySkinEvent;
import de.fendebex.skincreator.entities.websocket.HeartbeatResponse;
import de.fendebex.skincreator.entities.websocket.HmacRequest;
import de.fendebex.skincreator.entities.websocket.PlayerSkinListResponse;
import de.fendebex.skincreator.entities.websocket.PlayerSkinRequest;
import de.fendebex.skincreator.entities.websocket.PlayerTokenRequest;
import de.fendebex.skincreator.entities.websocket.PlayerTokenResponse;
import de.fendebex.skincreator.entities.websocket.RegisterRequest;
import de.fendebex.skincreator.entities.websocket.RegisterResponse;
import de.fendebex.skincreator.entities.websocket.SelectPlayerSkinRequest;
import de.fendebex.skincreator.entities.websocket.ServerConfigUpdateEvent;
import de.fendebex.skincreator.entities.websocket.SkinCacheUpdateEvent;
import de.fendebex.skincreator.entities.websocket.SkinResponse;
import de.fendebex.skincreator.entities.websocket.WebSocketErrorResponse;
import de.fendebex.skincreator.library.shared.StringUtil;
import de.fendebex.skincreator.repository.ISkinRepository;
import de.fendebex.skincreator.util.DebugLog;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import lombok.Generated;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.jetbrains.annotations.Nullable;

public class BackendWebSocketService {

    private static final Gson gson = new Gson();

    /** Redacts JWTs from the verbose STOMP frame log. */
    private static final Pattern jwtRedactPattern = Pattern.compile("(\"jwt\"\\s*:\\s*\")[^\"]*\"?");

    /** Default wait time before retrying after the backend rejected this server. */
    static final long defaultRetrySeconds = TimeUnit.MINUTES.toSeconds(30);

    private final Plugin plugin;
    private final SkinService skinService;
    private final ISkinRepository skinRepository;
    private final String backendUrl;
    private final String serverId;
    private final String licenceId;
    private final String serverSecret;

    private final AtomicInteger closeAfterConnectCount = new AtomicInteger();

    private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "SkinCreator-Backend");
        t.setDaemon(true);
        return t;
    });
    private final Map<String, Consumer<String>> subscriptionHandlers = new ConcurrentHashMap<>();
    private final AtomicBoolean reconnectScheduled = new AtomicBoolean(false);
    private final AtomicInteger reconnectAttempts = new AtomicInteger();
    private final AtomicBoolean shutdown = new AtomicBoolean(false);
    private final AtomicBoolean deactivating = new AtomicBoolean(false);
    private final AtomicBoolean retryScheduled = new AtomicBoolean(false);
    /** Why the backend suspended this server (null = running). Lets repeats of the state be logged quietly. */
    private final AtomicReference<String> suspensionReason = new AtomicReference<>();
    /** Guards the moments where the connection reference and the shutdown flag change together. */
    private final Object lock = new Object();

    // Registration-fault state
    private final AtomicInteger registrationFailures = new AtomicInteger();
    private final AtomicBoolean reregisterScheduled = new AtomicBoolean(false);
    // Negative = use defaults
    volatile int registerRetryOverride = -1; // -1 = backoff, 0+ = fixed reattempt interval (seconds)
    volatile int reconnectDelayOverride = -1;
    volatile int retryDelayOverride = -1;
    volatile long registrationTimeoutOverride = -1L; // -1 = the default 15 s

    volatile ConnectionLossTracker connectionLossTracker = new ConnectionLossTracker(
            ConnectionLossTracker.DEFAULT_THRESHOLD, ConnectionLossTracker.DEFAULT_COOLDOWN);
    /** Counter for the ids of sent registrations. */
    private final AtomicLong registrationRequestId = new AtomicLong();
    /** Id of the registration still waiting for an answer (0 = no register outstanding). */
    private final AtomicLong pendingRegistrationId = new AtomicLong();

    private final Map<UUID, PendingPlayerToken> pendingPlayerTokens = new ConcurrentHashMap<>();
    private final Set<UUID> defaultSkinOptedOut = ConcurrentHashMap.newKeySet();
    /** Players with an open get-player-skins request. */
    private final Set<UUID> pendingPlayerSkinRequests = ConcurrentHashMap.newKeySet();
    /** Players whose skin list the backend delivered since they joined. */
    private final Set<UUID> skinsReceived = ConcurrentHashMap.newKeySet();
    /** Players whose skin is re-evaluated once their fetched skin list arrives. */
    private final Set<UUID> skinRefreshPending = ConcurrentHashMap.newKeySet();
    /** Players currently on this server. Responses are only cached for these – the backend answers asynchronously and players can leave in between. */
    private final Set<UUID> onlinePlayerIds = ConcurrentHashMap.newKeySet();
    /** Until populated, every player counts as online. */
    private volatile boolean onlinePlayersKnown = false;

    @Nullable
    private volatile StompWebSocketClient stompClient;
    @Nullable
    private volatile String sessionJwt;
    @Nullable
    private volatile ScheduledFuture<?> heartbeatTask;
    private final AtomicInteger subscriptionCounter = new AtomicInteger();
    private volatile boolean stompConnected = false;

    private final AtomicReference<SkinProperty> defaultSkin = new AtomicReference<>();
    private volatile boolean disableVanillaSkinReset;

    public BackendWebSocketService(Plugin plugin, SkinService skinService, ISkinRepository skinRepository,
                                   String backendUrl, String serverId, String licenceId, String serverSecret) {
        this.plugin = plugin;
        this.skinService = skinService;
        this.skinRepository = skinRepository;
        this.backendUrl = backendUrl;
        this.serverId = ServerAuth.normalizeUuidOrTrim(serverId);
        this.licenceId = ServerAuth.normalizeUuidOrTrim(licenceId);
        this.serverSecret = serverSecret == null ? "" : serverSecret.trim();
    }

    public boolean hasServerSecret() {
        return !this.serverSecret.isEmpty();
    }

    public void connect() {
        if (this.shutdown.get()) {
            plugin.getLogger().warning("Backend connection was already shut down, not connecting again.");
            return;
        }

        if (!hasServerSecret()) {
            plugin.getLogger().severe("Server_Secret fehlt – im Dashboard (https://dashboard.example)"
                    + " unter Server → Secret erzeugen und in config.yml eintragen");
            return;
        }

        try {
            this.scheduler.execute(() -> {
                if (!connectOnce()) {
                    scheduleReconnect();
                }
            });
        } catch (RejectedExecutionException e) {
            plugin.getLogger().log(Level.FINE, "Executor already shut down, not connecting.", e);
        }
    }

    public boolean isConnected() {
        return this.sessionJwt != null;
    }

    /**
     * Whether the whole backend connection was shut down – as opposed to the WebSocket merely being
     * down (e.g. between a forced close and its reconnect).
     */
    public boolean isShutdown() {
        return this.shutdown.get();
    }

    public void shutdown() {
        // Shuts down for good, no retry
        this.deactivating.set(true);
        this.shutdown.set(true);
        this.cancelHeartbeat();
        this.reconnectScheduled.set(false);

        StompWebSocketClient clientToClose;
        synchronized (this.lock) {
            clientToClose = this.stompClient;
            if (clientToClose != null && clientToClose.isOpen() && this.stompConnected && this.sessionJwt != null) {
                try {
                    this.sendDeactivate();
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Error sending deactivate", e);
                }
            }
            this.stompClient = null;
        }

        this.stompConnected = false;
        this.sessionJwt = null;

        if (clientToClose != null) {
            if (isOnWebSocketThread()) {
                closeClientInThread(clientToClose);
            } else {
                closeClient(clientToClose);
            }
        }

        this.scheduler.shutdownNow();
    }

    /**
     * The backend rejected this server: stops the connection and retries it after a long wait.
     * The plugin stays running.
     *
     * Runs on the WebSocket thread, so the blocking {@link #closeClient} is handed off instead.
     */
    private void stopConnection() {
        this.shutdown.set(true);
        this.cancelHeartbeat();
        this.reconnectScheduled.set(false);

        StompWebSocketClient clientToClose;
        synchronized (this.lock) {
            clientToClose = this.stompClient;
            this.stompClient = null;
        }

        this.stompConnected = false;
        this.sessionJwt = null;
        connectionLossTracker.stopLoss(System.currentTimeMillis());

        if (clientToClose != null) {
            closeClientAsync(clientToClose);
        }

        scheduleRetry();
    }

    /** Wait before retrying a rejected server (overridable). */
    private long retryDelaySeconds() {
        return this.retryDelayOverride >= 0 ? this.retryDelayOverride : defaultRetrySeconds;
    }

    /**
     * Retries the connection after a long wait. Scheduled directly on the executor; at most one
     * retry is pending at a time.
     */
    private void scheduleRetry() {
        if (this.deactivating.get() || !this.retryScheduled.compareAndSet(false, true)) {
            return;
        }
        try {
            this.scheduler.schedule(this::retryConnect, retryDelaySeconds(), TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            this.retryScheduled.set(false); // executor is gone; a later stopConnection must be able to reschedule
        }
    }

    private void retryConnect() {
        this.retryScheduled.set(false); // a stop accepted from here on arms the next wait
        synchronized (this.lock) {
            // shutdown() may have won the lock in the meantime: then do not revive the connection
            if (this.deactivating.get() || !this.shutdown.getAndSet(false)) {
                return;
            }
        }
        // Start the back-off afresh
        this.closeAfterConnectCount.set(0);
        this.registrationFailures.set(0);
        this.reconnectAttempts.set(0);

        plugin.getLogger().info("Retrying the connection to the backend...");
        if (!connectOnce()) {
            scheduleReconnect();
        }
    }

    /** Human readable whole-second duration for log messages ("30 min", "5s"). */
    static String formatSeconds(long seconds) {
        return seconds >= 60 && seconds % 60 == 0 ? (seconds / 60) + " min" : seconds + "s";
    }

    /** Human readable whole-second duration for log messages, from a millisecond duration ("30 min", "5s"). */
    static String formatMillis(long millis) {
        long seconds = Math.max(1, Math.round(millis / 1000.0));
        return seconds < 120 ? seconds + "s" : (seconds / 60) + " min";
    }

    /**
     * Logs a connection problem that does not come from the backend at INFO. Once the
     * {@link ConnectionLossTracker} reports that the outage has lasted long enough, a WARNING with
     * the outage duration is logged instead. The full error is only logged at FINE.
     */
    private void logConnectionProblem(String message, @Nullable Throwable throwable) {
        long now = System.currentTimeMillis();
        ConnectionLossTracker tracker = this.connectionLossTracker;
        String line = throwable == null ? message : message + " (" + throwable + ")";

        if (tracker.shouldNotify(now)) {
            String outage = formatMillis(tracker.getLossDuration(now));
            plugin.getLogger().warning(() -> line + " There has been no connection to the backend for " + outage
                    + ", players can't edit or change their skins until it is back."
                    + " Reconnecting in the background.");
        } else {
            plugin.getLogger().info(line);
        }
        if (throwable != null) {
            plugin.getLogger().log(Level.FINE, throwable, () -> message);
        }
    }

    /** How often a stopped connection is retried. */
    private String retryHint() {
        return "It is retried every " + formatSeconds(retryDelaySeconds())
                + "; restart the server after changing config.yml.";
    }

    /**
     * Closes the WebSocket and waits up to 3 s for the close to finish, then drops the connection.
     * On the WebSocket thread the close is handed off instead, so that we never block on ourselves.
     */
    private void closeClient(StompWebSocketClient client) {
        if (isOnWebSocketThread()) {
            closeClientAsync(client);
            return;
        }
        try {
            client.close();

            long giveUpAt = System.currentTimeMillis() + 3000;
            while (!client.isClosed() && System.currentTimeMillis() < giveUpAt) {
                TimeUnit.MILLISECONDS.sleep(25);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Error while closing WebSocket", e);
        }

        if (!client.isClosed()) {
            // Close handshake timed out: drop the connection
            try {
                client.closeConnection(1006, "Close handshake timed out");
            } catch (Exception e) {
                plugin.getLogger().log(Level.FINE, "Error while dropping WebSocket connection", e);
            }
        }
    }

    /** Closes the client asynchronously – used where the caller must not wait for the close. */
    private void closeClientAsync(StompWebSocketClient client) {
        Runnable close = () -> closeClient(client);
        try {
            this.scheduler.execute(close);
        } catch (RejectedExecutionException e) {
            // Executor is gone: close on a fresh thread
            closeClientInThread(client);
        }
    }

    /** Runs the close on a fresh short-lived thread – for contexts where the executor is off-limits. */
    private void closeClientInThread(StompWebSocketClient client) {
        Thread t = new Thread(() -> closeClient(client), "SkinCreator-Close");
        t.setDaemon(true);
        t.start();
    }

    /** A callback arrives on the WebSocket's own thread; only there must {@link #closeClient} never block. */
    private static boolean isOnWebSocketThread() {
        return Thread.currentThread().getName().startsWith("WebSocket");
    }

    private long scheduleReconnect() {
        if (this.shutdown.get() || !this.reconnectScheduled.compareAndSet(false, true)) {
            return -1L;
        }

        long delay = nextReconnectDelay();

        try {
            this.scheduler.schedule(this::reconnectAttempt, delay, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            this.reconnectScheduled.set(false);
            return -1L;
        }

        return delay;
    }

    private void reconnectAttempt() {
        this.reconnectScheduled.set(false);
        if (this.shutdown.get() || this.stompConnected) {
            return;
        }

        plugin.getLogger().info("Attempting to reconnect to backend...");
        if (!connectOnce()) {
            long next = this.scheduleReconnect();
            if (next >= 0) {
                plugin.getLogger().info(() -> "Reconnect failed, retrying in " + formatSeconds(Math.max(1, Math.round(next / 1000.0))) + "...");
            }
        }
    }

    /**
     * Builds a fresh client and connects it.
     *
     * @return true if no reconnect needs to be scheduled; false if the attempt failed.
     */
    private boolean connectOnce() {
        StompWebSocketClient newClient;
        try {
            newClient = new StompWebSocketClient(new URI(this.backendUrl));
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, e, () -> "Invalid backend URL '" + this.backendUrl + "'!");
            return false;
        }

        StompWebSocketClient oldClient;
        synchronized (this.lock) {
            // shutdown() may have won the lock in the meantime: then do not replace the (now null) client
            if (this.shutdown.get()) {
                return true;
            }
            oldClient = this.stompClient;
            this.stompClient = newClient;
        }

        if (oldClient != null && !oldClient.isClosed()) {
            closeClientAsync(oldClient);
        }

        try {
            // connectBlocking waits for the WebSocket handshake up to the timeout.
            if (newClient.connectBlocking(10, TimeUnit.SECONDS)) {
                if (this.shutdown.get()) {
                    closeClient(newClient);
                }
                return true;
            }
            String reason = newClient.lastError;
            logConnectionProblem("Connecting to backend " + backendUrl + " failed or timed out"
                    + (reason == null ? "." : ": " + reason + "."), null);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            closeClient(newClient);
            return true;
        } catch (Exception e) {
            logConnectionProblem("Connecting to backend " + this.backendUrl + " failed.", e);
        }

        closeClient(newClient);
        return this.shutdown.get();
    }

    private long nextReconnectDelay() {
        if (reconnectDelayOverride >= 0) {
            return TimeUnit.SECONDS.toMillis(reconnectDelayOverride);
        }

        boolean production = skinService.getEnvironment() == Environment.PRODUCTION;
        long baseSeconds = production ? 5 : 2;
        long capSeconds = production ? 60 : 10;
        return backoffDelay(reconnectAttempts.incrementAndGet(), baseSeconds, capSeconds, ThreadLocalRandom.current().nextDouble());
    }

    /**
     * Exponential backoff capped at capSeconds with up to 20% less delay as jitter.
     * Example for PROD (base 5 s, cap 60 s): 5 → 10 → 20 → 40 → 60 → 60 …
     */
    static long backoffDelay(int attempt, long baseSeconds, long capSeconds, double random) {
        int exponent = Math.min(Math.max(attempt, 1) - 1, 30);
        long millis = Math.min(TimeUnit.SECONDS.toMillis(baseSeconds) << exponent, TimeUnit.SECONDS.toMillis(capSeconds));
        return millis - Math.round(millis * 0.2 * random);
    }

    private void handleStompConnected(Map<String, String> headers) {
        try {
            onStompConnected(headers);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, e, () -> "Unable to register with the backend: " + e
                    + ". Check Server_Id and Licence_Id in config.yml (see https://dashboard.example).");
        }
    }

    private void onStompConnected(Map<String, String> headers) {
        stompConnected = true;

        long outage = connectionLossTracker.stopLoss(System.currentTimeMillis());
        if (outage >= 0) {
            plugin.getLogger().info(() -> "Connection to the backend restored after " + formatMillis(outage) + ".");
        }

        closeAfterConnectCount.set(0);
        reconnectAttempts.set(0);
        reconnectScheduled.set(false);
        subscriptionHandlers.clear();

        String sessionId = headers.getOrDefault("session", "<not provided>");
        DebugLog.log(plugin, () -> "STOMP connected. Server-assigned session ID: "
                + sessionId + " (backend must send apply-skin events to this session)");
        subscribe("/user/queue/register-response", this::handleRegisterResponse);
        subscribe("/user/queue/heartbeat-response", this::handleHeartbeatResponse);
        subscribe("/user/queue/apply-skin", this::handleApplySkin);
        subscribe("/user/queue/skin-cache-update", this::handleSkinCacheUpdate);
        subscribe("/user/queue/skin/player-token-response", this::handlePlayerTokenResponse);
        subscribe("/user/queue/skin/player-skins-response", this::handlePlayerSkinsResponse);
        subscribe("/user/queue/server-config-update", this::handleServerConfigUpdate);
        subscribe("/user/queue/errors", this::handleBackendError);

        sendRegister();
    }

    private void sendRegister() {
        long timestamp = System.currentTimeMillis();
        List<UUID> playerIds = onlinePlayerIdList();
        String hmac = createHmac(timestamp, playerIds.size());
        if (hmac == null) {
            plugin.getLogger().warning("Unable to create HMAC, cannot register with backend.");
            return;
        }

        RegisterRequest request = new RegisterRequest(this.serverId, this.licenceId, timestamp, playerIds.size(), hmac, playerIds);
        long registrationId = registrationRequestId.incrementAndGet();
        pendingRegistrationId.set(registrationId);
        sendStompFrame("/app/server/register", request, null);

        scheduleRegistrationTimeout(registrationId);
    }

    /**
     * The registration either is answered or counts as lost: a silent backend otherwise leaves the
     * server waiting forever without any visible sign.
     */
    private void scheduleRegistrationTimeout(long registrationId) {
        long deadlineMillis = registrationTimeoutOverride >= 0 ? registrationTimeoutOverride : 15_000;
        try {
            this.scheduler.schedule(() -> {
                if (shutdown.get() || !pendingRegistrationId.compareAndSet(registrationId, 0)) {
                    return;
                }
                StompWebSocketClient client = stompClient;
                if (stompConnected && client != null && client.isOpen()) {
                    // Connection is alive but the registration went unanswered: register again.
                    plugin.getLogger().warning(() -> "The backend did not answer the registration within " + deadlineMillis + "ms, registering again.");
                    scheduleReregister("no register-response", false);
                } else if (client != null) {
                    // Force the reconnect, which registers again right after the CONNECTED frame.
                    plugin.getLogger().warning("The backend did not answer the registration, reconnecting.");
                    closeClient(client);
                }
            }, deadlineMillis, TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // executor shut down, nothing to reconcile anymore
        }
    }

    private void sendHeartbeat() {
        String jwt = this.sessionJwt;
        if (jwt == null) {
            plugin.getLogger().warning("Not connected to backend, cannot send heartbeat.");
            return;
        }

        long timestamp = System.currentTimeMillis();
        int onlinePlayers = onlinePlayerIdList().size();
        String hmac = createHmac(timestamp, onlinePlayers);

        if (hmac == null) {
            plugin.getLogger().warning("Unable to create HMAC, cannot send heartbeat to backend.");
            return;
        }

        HmacRequest request = new HmacRequest(this.serverId, this.licenceId, timestamp, onlinePlayers, hmac);
        sendStompFrame("/app/server/heartbeat", request, jwt);
    }

    private void sendDeactivate() {
        String jwt = this.sessionJwt;
        if (jwt == null) {
            plugin.getLogger().warning("Not connected to backend, cannot send deactivate.");
            return;
        }

        long timestamp = System.currentTimeMillis();
        int onlinePlayers = onlinePlayerIdList().size();
        String hmac = createHmac(timestamp, onlinePlayers);

        if (hmac == null) {
            plugin.getLogger().warning("Unable to create HMAC, cannot send deactivate to backend.");
            return;
        }

        HmacRequest request = new HmacRequest(this.serverId, this.licenceId, timestamp, onlinePlayers, hmac);
        sendStompFrame("/app/server/deactivate", request, jwt);
    }

    public boolean requestPlayerToken(UUID playerUuid, String playerName, String locale,
                                       List<String> permissions, Consumer<PlayerTokenResponse> onSuccess,
                                       Consumer<String> onFailure) {
        String jwt = this.sessionJwt;
        if (jwt == null) {
            plugin.getLogger().warning("Not connected to backend, cannot request player token.");
            return false;
        }

        PendingPlayerToken pending = new PendingPlayerToken(onSuccess, onFailure);
        this.pendingPlayerTokens.put(playerUuid, pending);

        // The backend may never answer: fail the request after 15 s.
        try {
            this.scheduler.schedule(() -> {
                if (this.pendingPlayerTokens.remove(playerUuid, pending)) {
                    plugin.getLogger().warning(() -> "No player token received for " + playerName + " in time.");
                    onFailure.accept(null);
                }
            }, 15, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            this.pendingPlayerTokens.remove(playerUuid, pending);
            return false;
        }

        sendStompFrame("/app/skin/getPlayerToken",
                new PlayerTokenRequest(playerUuid, playerName, permissions, locale), jwt);
        return true;
    }

    /**
     * @return whether the request was actually sent – a caller must not wait for an answer that
     * was never requested.
     */
    public boolean requestPlayerSkins(UUID uuid, String locale) {
        String jwt = this.sessionJwt;
        if (jwt == null) {
            plugin.getLogger().warning("Not connected to backend, cannot request player skins.");
            return false;
        }

        this.pendingPlayerSkinRequests.add(uuid);
        sendStompFrame("/app/skin/getPlayerSkins", new PlayerSkinRequest(uuid, locale), jwt);
        return true;
    }

    /** Ends a pending {@link #requestPlayerSkins}; its answer will then re-evaluate the player's skin. */
    public boolean completePlayerSkinRequest(UUID uuid) {
        boolean wasPending = this.pendingPlayerSkinRequests.remove(uuid);
        if (wasPending) {
            this.skinRefreshPending.add(uuid);
        }
        return wasPending;
    }

    public boolean isPlayerSkinRequestPending(UUID uuid) {
        return this.pendingPlayerSkinRequests.contains(uuid);
    }

    public boolean hasReceivedSkins(UUID uuid) {
        return this.skinsReceived.contains(uuid);
    }

    public void forgetPlayer(UUID uuid) {
        this.pendingPlayerSkinRequests.remove(uuid);
        this.skinRefreshPending.remove(uuid);
        this.skinsReceived.remove(uuid);
        this.pendingPlayerTokens.remove(uuid);
        this.onlinePlayerIds.remove(uuid);
    }

    /** Replaces the set of players on this server. */
    public void setOnlinePlayers(Collection<UUID> uuids) {
        this.onlinePlayerIds.clear();
        this.onlinePlayerIds.addAll(uuids);
        this.onlinePlayersKnown = true;
    }

    public void addOnlinePlayer(UUID uuid) {
        this.onlinePlayerIds.add(uuid);
    }

    private boolean isPlayerOnline(UUID uuid) {
        return !this.onlinePlayersKnown || this.onlinePlayerIds.contains(uuid);
    }

    private List<UUID> onlinePlayerIdList() {
        if (!this.onlinePlayersKnown) {
            // Until the set is populated, ask Bukkit
            return Bukkit.getOnlinePlayers().stream().map(OfflinePlayer::getUniqueId).collect(Collectors.toList());
        }
        return new ArrayList<>(this.onlinePlayerIds);
    }

    /** Opts the player out of the default skin and asks the backend to reset the player's skin. */
    public void resetPlayerSkin(UUID playerUuid, String locale) {
        // Marked even when the request cannot be sent
        this.defaultSkinOptedOut.add(playerUuid);
        if (this.sessionJwt == null) {
            plugin.getLogger().warning("Not connected to backend, cannot reset player skin.");
            return;
        }
        sendStompFrame("/app/skin/resetPlayerSkin",
                new PlayerSkinRequest(playerUuid, locale), this.sessionJwt);
    }

    /** Sends {@code selectPlayerSkin} with {@code player_uuid}, {@code skin_id} and {@code locale}. */
    public void selectPlayerSkin(UUID playerUuid, @Nullable UUID skinUuid, String locale) {
        if (this.sessionJwt == null) {
            plugin.getLogger().warning("Not connected to backend, cannot select player skin.");
            return;
        }
        // The opt-out is only cleared once the request is actually sent
        this.defaultSkinOptedOut.remove(playerUuid);
        sendStompFrame("/app/skin/selectPlayerSkin",
                new SelectPlayerSkinRequest(playerUuid, skinUuid, locale), this.sessionJwt);
    }

    /** Clears this player's default skin opt-out and tells the backend. */
    public void enableDefaultSkin(UUID playerUuid, String locale) {
        if (this.sessionJwt == null) {
            plugin.getLogger().warning("Not connected to backend, cannot enable default skin.");
            return;
        }
        // Likewise only cleared once actually sent
        this.defaultSkinOptedOut.remove(playerUuid);
        sendStompFrame("/app/skin/enableDefaultSkin",
                new PlayerSkinRequest(playerUuid, locale), this.sessionJwt);
    }

    @Nullable
    public SkinProperty getDefaultSkin() {
        return defaultSkin.get();
    }

    public boolean isDefaultSkinOptedOut(UUID playerUuid) {
        return defaultSkinOptedOut.contains(playerUuid);
    }

    public void clearDefaultSkinOptOut(UUID playerUuid) {
        defaultSkinOptedOut.remove(playerUuid);
    }

    private void handleRegisterResponse(String framePayload) {
        RegisterResponse response = gson.fromJson(framePayload, RegisterResponse.class);
        this.sessionJwt = response.getJwt();
        this.registrationFailures.set(0);
        plugin.getLogger().info("Successfully registered with backend.");
        String previouslySuspended = suspensionReason.getAndSet(null);
        if (previouslySuspended != null) {
            plugin.getLogger().info(() -> "The backend accepts this server again (was: " + previouslySuspended
                    + "). SkinCreator is available again.");
        }

        List<Skin> skins = response.getPlayerSkins().stream()
                .map(SkinResponse::toSkin)
                .collect(Collectors.toList());
        skinRepository.putAll(skins);
        defaultSkin.set(response.getDefaultSkin() != null ? response.getDefaultSkin().toSkinProperty() : null);
        disableVanillaSkinReset = response.isDisableVanillaSkinReset();
        // The backend's list replaces the local opt-outs
        defaultSkinOptedOut.clear();
        if (response.getDefaultSkinOptedOutPlayers() != null) {
            defaultSkinOptedOut.addAll(response.getDefaultSkinOptedOutPlayers());
        }
        startHeartbeat();

        runOnMainThread(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                skinService.refreshSkin(player);
            }
        });

        this.pendingRegistrationId.set(0);
    }

    private void handleHeartbeatResponse(String framePayload) {
        HeartbeatResponse response = gson.fromJson(framePayload, HeartbeatResponse.class);
        this.sessionJwt = response.getJwt();

        // The heartbeat response also carries the default-skin configuration.
        SkinProperty newDefaultSkin = response.getDefaultSkin() != null
                ? response.getDefaultSkin().toSkinProperty() : null;
        boolean newDisableReset = response.isDisableVanillaSkinReset();
        boolean changed = !Objects.equals(defaultSkin.get(), newDefaultSkin)
                || this.disableVanillaSkinReset != newDisableReset;
        defaultSkin.set(newDefaultSkin);
        disableVanillaSkinReset = newDisableReset;

        if (changed) {
            plugin.getLogger().info("Default-skin configuration changed via heartbeat, re-evaluating online players.");
            reapplyDefaultSkinToOnlinePlayers();
        }
    }

    private void handleServerConfigUpdate(String framePayload) {
        ServerConfigUpdateEvent update = gson.fromJson(framePayload, ServerConfigUpdateEvent.class);
        defaultSkin.set(update.getDefaultSkin() != null ? update.getDefaultSkin().toSkinProperty() : null);
        disableVanillaSkinReset = update.isDisableVanillaSkinReset();
        final boolean hasDefaultSkinNow = defaultSkin.get() != null;
        plugin.getLogger().info(() -> "Received server-config-update: default_skin=" + hasDefaultSkinNow
                + ", disable_vanilla_skin_reset=" + disableVanillaSkinReset);
        reapplyDefaultSkinToOnlinePlayers();
    }

    private void reapplyDefaultSkinToOnlinePlayers() {
        runOnMainThread(() -> {
            for (Player player : Bukkit.getOnlinePlayers()) {
                skinService.forceRefreshSkin(player);
            }
        });
    }

    private void handleApplySkin(String framePayload) {
        DebugLog.log(plugin, () -> "Raw payload: " + framePayload);
        ApplySkinEvent event = gson.fromJson(framePayload, ApplySkinEvent.class);
        if (event.getPlayerUuid() == null) {
            plugin.getLogger().warning(() -> "Received event with null playerUuid – ignoring. Raw: " + framePayload);
            return;
        }
        // The backend pushes asynchronously: a push that arrives after the player left must not fill the cache.
        if (!isPlayerOnline(event.getPlayerUuid())) {
            this.defaultSkinOptedOut.remove(event.getPlayerUuid());
            DebugLog.log(plugin, () -> "apply-skin for player " + event.getPlayerUuid() + ", who is not online – not caching it.");
            return;
        }
        skinRepository.clearApplied(event.getPlayerUuid());

        if (isDefaultSkinEvent(event)) {
            // Pushed default skin: applied directly, not cached
            this.defaultSkinOptedOut.remove(event.getPlayerUuid());
            runOnMainThread(() -> {
                Player player = Bukkit.getPlayer(event.getPlayerUuid());
                if (player != null) {
                    DebugLog.log(plugin, () -> "Player " + player.getName() + " is online – applying pushed default skin.");
                    skinService.applyDefaultSkin(player, event.getValue(), event.getSignature());
                } else {
                    DebugLog.log(plugin, () -> "Player " + event.getPlayerUuid() + " is not online – default skin opt-out cleared.");
                }
            });
            return;
        }

        // It's a known skin, if its value matches a cached skin's value.
        Optional<Skin> existingSkin = skinRepository.getSkins(event.getPlayerUuid()).stream()
                .filter(s -> s.getSkinProperty() != null
                        && Objects.equals(s.getSkinProperty().getValue(), event.getValue()))
                .findFirst();

        Skin appliedSkin;
        if (existingSkin.isPresent()) {
            // Mark the cached entry as the applied one
            appliedSkin = existingSkin.get();
            appliedSkin.setApplied(true);
            skinRepository.markApplied(event.getPlayerUuid(), appliedSkin.getUuid());
            DebugLog.log(plugin, () -> "apply-skin: matched existing cache entry for player=" + event.getPlayerUuid()
                    + ", skin=" + appliedSkin.getName());
        } else {
            // No cached entry: create a new one
            appliedSkin = new Skin(
                    UUID.randomUUID(),
                    event.getPlayerUuid(),
                    null,
                    event.getName(),
                    new SkinProperty(event.getName(), event.getValue(), event.getSignature()),
                    Collections.emptyMap(),true,
                    false,
                    true
            );
            this.skinRepository.save(appliedSkin);
            DebugLog.log(plugin, () -> "apply-skin: no cache entry found, created new entry for player=" + event.getPlayerUuid()
                    + ", skin=" + event.getName());
        }

        this.defaultSkinOptedOut.remove(event.getPlayerUuid());

        final Skin skinToApply = appliedSkin;
        runOnMainThread(() -> {
            Player player = Bukkit.getPlayer(event.getPlayerUuid());
            if (player != null) {
                DebugLog.log(plugin, () -> "Player " + player.getName() + " is online – applying skin.");
                skinService.applySkin(player, skinToApply);
            } else {
                DebugLog.log(plugin, () -> "Player " + event.getPlayerUuid() + " is not online – cache updated only.");
            }
        });
    }

    /**
     * Recognizes a pushed default skin by its name ("Default Skin") or by its value matching the
     * cached default skin.
     */
    private boolean isDefaultSkinEvent(ApplySkinEvent event) {
        if ("Default Skin".equalsIgnoreCase(event.getName())) {
            return true;
        }
        SkinProperty cachedDefaultSkin = this.defaultSkin.get();
        return cachedDefaultSkin != null
                && cachedDefaultSkin.getValue() != null
                && cachedDefaultSkin.getValue().equals(event.getValue());
    }

    /**
     * Handles a pushed skin cache change. Deletions are handed to {@link #handleSkinDeleted};
     * other updates are cached for online players and re-applied when the skin is marked as applied.
     */
    private void handleSkinCacheUpdate(String framePayload) {
        SkinCacheUpdateEvent event = gson.fromJson(framePayload, SkinCacheUpdateEvent.class);

        if (SkinCacheUpdateEvent.DELETED.equalsIgnoreCase(event.getEventType())) {
            handleSkinDeleted(event);
            return;
        }

        // The backend sends a nested "skin" object, not flat fields on the event itself.
        if (event.getSkin() == null) {
            plugin.getLogger().warning(() -> "skin-cache-update: missing nested 'skin' object – ignoring. Raw (first 200): "
                    + framePayload.substring(0, Math.min(200, framePayload.length())));
            return;
        }
        Skin updatedSkin = event.getSkin().toSkin();
        // The embedded skin's player_uuid is preferred; the event-level field is only a fallback.
        UUID playerUuid = updatedSkin.getPlayerUUID() != null ? updatedSkin.getPlayerUUID() : event.getPlayerUuid();
        // The backend pushes asynchronously; an update that arrives after the player left must not refill the cache.
        if (playerUuid == null || !isPlayerOnline(playerUuid)) {
            DebugLog.log(plugin, () -> "Received skin-cache-update for player " + playerUuid + ", who is not online – not caching it.");
            return;
        }
        DebugLog.log(plugin, () -> "Received skin-cache-update (type=" + event.getEventType() + ") for player "
                + event.getPlayerUuid() + ", skin=" + updatedSkin.getName() + " (" + updatedSkin.getUuid()
                + "), applied=" + updatedSkin.isApplied());

        replaceSyntheticSkins(updatedSkin);
        skinRepository.save(updatedSkin);

        if (updatedSkin.isApplied()) {
            // Here the event-level player_uuid is preferred.
            final UUID targetPlayerUuid = event.getPlayerUuid() != null
                    ? event.getPlayerUuid() : updatedSkin.getPlayerUUID();
            runOnMainThread(() -> {
                Player player = Bukkit.getPlayer(targetPlayerUuid);
                if (player != null) {
                    DebugLog.log(plugin, () -> "Skin is marked as applied, re-applying updated skin to " + player.getName() + ".");
                    skinService.applySkin(player, updatedSkin);
                }
            });
        }
    }

    /**
     * Removes cached synthetic skins of the player that have the same value as the given skin.
     * Both properties must be present. If a removed one was applied, the given skin is marked as applied.
     */
    private void replaceSyntheticSkins(Skin updatedSkin) {
        if (updatedSkin.getPlayerUUID() == null || updatedSkin.getSkinProperty() == null) {
            return;
        }

        for (Skin oldSkin : skinRepository.getSkins(updatedSkin.getPlayerUUID())) {
            if (!oldSkin.isSynthetic() || oldSkin.getSkinProperty() == null) continue;
            if (!Objects.equals(oldSkin.getSkinProperty().getValue(), updatedSkin.getSkinProperty().getValue()))
                continue;

            skinRepository.remove(updatedSkin.getPlayerUUID(), oldSkin.getUuid());
            if (oldSkin.isApplied()) {
                updatedSkin.setApplied(true);
            }
        }
    }

    private void handleSkinDeleted(SkinCacheUpdateEvent event) {
        // Skin id and player UUID fall back to the embedded skin object.
        UUID skinId = event.getSkinId();
        if (skinId == null && event.getSkin() != null) {
            skinId = event.getSkin().getId();
        }

        UUID playerUuid = event.getPlayerUuid();
        if (playerUuid == null && event.getSkin() != null) {
            playerUuid = event.getSkin().getPlayerUuid();
        }
        if (skinId == null || playerUuid == null) {
            plugin.getLogger().warning(() -> "skin-cache-update DELETED without skin_id/player_uuid – ignoring.");
            return;
        }

        final UUID finalSkinId = skinId;
        final UUID finalPlayerUuid = playerUuid;
        // The removal returns the removed entry, so its applied flag is still known.
        Optional<Skin> removedSkin = skinRepository.remove(finalPlayerUuid, finalSkinId);
        DebugLog.log(plugin, () -> "Received skin-cache-update (type=DELETED) for player " + finalPlayerUuid
                + ", skin=" + finalSkinId + ", cached=" + removedSkin.isPresent()
                + ", applied=" + removedSkin.map(Skin::isApplied).orElse(false));
        // Only a deleted applied skin needs the player's skin re-evaluated.
        if (removedSkin.isEmpty() || !removedSkin.get().isApplied()) {
            return;
        }

        runOnMainThread(() -> {
            Player player = Bukkit.getPlayer(finalPlayerUuid);
            if (player != null) {
                DebugLog.log(plugin, () -> "Applied skin of " + player.getName()
                        + " was deleted, falling back to the default or vanilla skin.");
                skinService.forceRefreshSkin(player);
            }
        });
    }

    private void runOnMainThread(Runnable task) {
        try {
            if (!plugin.isEnabled()) return;
            Bukkit.getScheduler().runTask(plugin, task);
        } catch (Exception e) {
            plugin.getLogger().log(Level.FINE, "Unable to schedule main-thread task (plugin disabling?)", e);
        }
    }

    private void handlePlayerTokenResponse(String framePayload) {
        PlayerTokenResponse response = gson.fromJson(framePayload, PlayerTokenResponse.class);
        PendingPlayerToken pending = this.pendingPlayerTokens.remove(response.getPlayerUuid());
        if (pending != null) {
            pending.onSuccess.accept(response);
        }
    }

    private void failAllPlayerTokenRequests(@Nullable String message) {
        for (UUID playerUuid : new ArrayList<>(this.pendingPlayerTokens.keySet())) {
            failPlayerTokenRequest(playerUuid, message);
        }
    }

    /** Hands the failure to the callback that is waiting for this player's token. */
    private void failPlayerTokenRequest(UUID playerUuid, @Nullable String message) {
        PendingPlayerToken pending = this.pendingPlayerTokens.remove(playerUuid);
        if (pending != null) {
            try {
                pending.onFailure.accept(message);
            } catch (Exception e) {
                plugin.getLogger().log(Level.WARNING, "Failed to notify a player about the failed token request", e);
            }
        }
    }

    private void handleErrorResponse(WebSocketErrorResponse errorResponse) {
        UUID playerUuid = errorResponse.playerUuidOrNull();
        String message = errorResponse.getMessage();
        if (playerUuid == null || StringUtil.isBlank(message)) {
            return;
        }

        String action = errorResponse.getAction();
        if ("getPlayerToken".equals(action)) {
            failPlayerTokenRequest(playerUuid, message);
            return;
        }

        // getPlayerSkins errors are not shown to the player.
        if ("getPlayerSkins".equals(action)) {
            return;
        }
        skinService.sendMessageTo(playerUuid, message);
    }

    private void handlePlayerSkinsResponse(String framePayload) {
        PlayerSkinListResponse response = gson.fromJson(framePayload, PlayerSkinListResponse.class);
        UUID playerUuid = response.getPlayerUuid();
        if (playerUuid == null) {
            plugin.getLogger().warning("player-skins-response without player_uuid – ignoring.");
            return;
        }
        // The backend answers asynchronously; an answer that arrives after the player left is dropped.
        if (!isPlayerOnline(playerUuid)) {
            pendingPlayerSkinRequests.remove(playerUuid);
            skinRefreshPending.remove(playerUuid);
            DebugLog.log(plugin, () -> "Ignoring player-skins-response for " + playerUuid + ", who is not online anymore.");
            return;
        }

        List<Skin> skins = response.getData() == null ? Collections.emptyList()
                : response.getData().stream().map(SkinResponse::toSkin).collect(Collectors.toList());
        DebugLog.log(plugin, () -> "Received " + skins.size() + " skin(s) for player " + playerUuid + ": "
                + skins.stream().map(skin -> skin.getName() + (skin.isApplied() ? " [applied]" : ""))
                .collect(Collectors.toList()));
        skinRepository.replaceSkins(playerUuid, skins);
        skinsReceived.add(playerUuid);

        pendingPlayerSkinRequests.remove(playerUuid);
        boolean refreshPending = skinRefreshPending.remove(playerUuid);

        boolean wasOptedOut = defaultSkinOptedOut.contains(playerUuid);
        Boolean optedOut = response.getDefaultSkinOptedOut();
        if (optedOut != null) {
            if (optedOut) {
                defaultSkinOptedOut.add(playerUuid);
            } else {
                defaultSkinOptedOut.remove(playerUuid);
            }
        }
        boolean optOutChanged = wasOptedOut != defaultSkinOptedOut.contains(playerUuid);

        runOnMainThread(() -> {
            Player player = Bukkit.getPlayer(playerUuid);
            if (player == null) return;
            if (refreshPending || optOutChanged) {
                skinService.forceRefreshSkin(player);
            } else {
                skinService.refreshSkin(player);
            }
        });
    }

    private void handleBackendError(String framePayload) {
        WebSocketErrorResponse errorResponse = gson.fromJson(framePayload, WebSocketErrorResponse.class);
        BackendErrorClassifier.Classification classification = BackendErrorClassifier.classify(
                errorResponse.getStatusCode(), errorResponse.getCode());
        String reason = classification.getErrorCode() != null ? classification.getErrorCode() : "status " + errorResponse.getStatusCode();
        String description = describeError(errorResponse);

        // The very same suspension arriving again stays at FINE: the state itself was already announced.
        Level level = classification.getAction() == BackendErrorClassifier.Action.SUSPEND && reason.equals(suspensionReason.get())
                ? Level.FINE : Level.SEVERE;
        plugin.getLogger().log(level, () -> "Backend error " + description);

        if (errorResponse.getErrors() != null && !errorResponse.getErrors().isEmpty()) {
            plugin.getLogger().log(level, () -> "Error details: " + errorResponse.getErrors());
        }
        plugin.getLogger().fine(() -> "Raw error response: " + framePayload);

        // Any error other than LOG_ONLY ends the wait for a register-response.
        if (classification.getAction() != BackendErrorClassifier.Action.LOG_ONLY) {
            this.pendingRegistrationId.set(0);
        }

        switch (classification.getAction()) {
            case STOP:
                // Stop completely and only retry after a long wait.
                plugin.getLogger().severe(() -> "The backend rejected this server " + description + ". " + configHint(classification.getErrorCode())
                        + " The connection to the backend has been stopped. " + retryHint());
                stopConnection();
                this.handleErrorResponse(errorResponse);
                this.failAllPlayerTokenRequests(errorResponse.getMessage());
                break;
            case SUSPEND:
                handleSuspension(reason, description, errorResponse.getMessage());
                this.handleErrorResponse(errorResponse);
                break;
            case RE_REGISTER:
                // Drop the session JWT and the heartbeat, then register again.
                this.sessionJwt = null;
                cancelHeartbeat();
                scheduleReregister(description, false);
                break;
            default:
                this.handleErrorResponse(errorResponse);
                break;
        }
    }

    /** A hint where to fix the cause of a rejection. */
    private String configHint(@Nullable String reason) {
        if ("SERVER_SECRET_REQUIRED".equals(reason)) {
            return secretRequiredHint();
        }
        return "Check Server_Id and Licence_Id in plugins/" + plugin.getName()
                + "/config.yml and that the licence is assigned to this server at https://dashboard.example.";
    }

    private String secretRequiredHint() {
        return "The backend requires a server secret: set Server_Secret in plugins/" + plugin.getName()
                + "/config.yml to the secret of this server shown at https://dashboard.example.";
    }

    static String describeError(WebSocketErrorResponse errorResponse) {
        return "(status " + errorResponse.getStatusCode()
                + (StringUtil.isBlank(errorResponse.getCode()) ? "" : ", code " + errorResponse.getCode())
                + "): " + errorResponse.getMessage();
    }

    /**
     * The backend answered, but refused to run this server at the moment: drop the session JWT and
     * the heartbeat, free the pending token requests and re-register with a slow back-off.
     */
    private void handleSuspension(String reason, String description, @Nullable String backendMessage) {
        if (!reason.equals(suspensionReason.getAndSet(reason))) {
            plugin.getLogger().warning(() -> "The backend suspended this server " + description
                    + ". Skins can't be edited until this is fixed at https://dashboard.example"
                    + " (licence, server status, player limit)."
                    + " Retrying automatically; this is only logged again when the state changes.");
        }
        this.sessionJwt = null;
        cancelHeartbeat();
        this.failAllPlayerTokenRequests(backendMessage);
        scheduleReregister(description, true);
    }

    /** Non-null while the backend suspends this server: repeats of this state stay at FINE. */
    @Nullable
    public String getSuspensionReason() {
        return suspensionReason.get();
    }

    /** Back-off steps in seconds for re-registration attempts: 2, 10, 30, 90, then 300. */
    static long registrationBackoffStep(int attempt) {
        final long[] steps = {2, 10, 30, 90, 300};
        return steps[Math.min(Math.max(attempt, 1), steps.length) - 1];
    }

    static long registrationBackoff(int attempt, boolean suspended) {
        if (!suspended) {
            // The first retry of a rejection is immediate, later ones back off
            return attempt <= 1 ? 0 : registrationBackoffStep(attempt - 1);
        }
        return registrationBackoffStep(attempt);
    }

    /** One pending re-registration at a time. */
    private void scheduleReregister(String reason, boolean suspended) {
        if (shutdown.get() || !reregisterScheduled.compareAndSet(false, true)) {
            return;
        }
        int attempt = registrationFailures.incrementAndGet();
        long delaySeconds = registerRetryOverride >= 0
                ? registerRetryOverride : registrationBackoff(attempt, suspended);
        // Only the first six non-suspension attempts are logged as warnings.
        Level logLevel = !suspended && attempt <= 6 ? Level.WARNING : Level.FINE;
        plugin.getLogger().log(logLevel, () -> attempt > 5
                ? "Registering with the backend keeps failing (last error: '" + reason
                + "'), retrying every " + formatSeconds(delaySeconds)
                + ". Check your licence at https://dashboard.example."
                : "Re-registering with the backend in " + formatSeconds(delaySeconds) + " (attempt " + attempt + ").");
        try {
            this.scheduler.schedule(() -> {
                reregisterScheduled.set(false);
                if (shutdown.get() || !stompConnected) {
                    return;
                }
                try {
                    sendRegister();
                } catch (Exception e) {
                    plugin.getLogger().log(Level.SEVERE, "Unable to re-register with the backend!", e);
                }
            }, delaySeconds, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            reregisterScheduled.set(false);
        }
    }

    private void startHeartbeat() {
        cancelHeartbeat(); // at most a single heartbeat
        if (shutdown.get()) return; // no heartbeat if stop was called in parallel
        long interval = heartbeatIntervalSeconds();
        try {
            this.heartbeatTask = this.scheduler.scheduleAtFixedRate(() -> {
                try {
                    sendHeartbeat();
                } catch (Exception e) {
                    plugin.getLogger().log(Level.WARNING, "Heartbeat failed", e);
                }
            }, interval, interval, TimeUnit.SECONDS);
        } catch (RejectedExecutionException e) {
            plugin.getLogger().log(Level.FINE, "Executor already shut down, no heartbeat scheduled.", e);
        }
    }

    private void cancelHeartbeat() {
        ScheduledFuture<?> task = this.heartbeatTask;
        this.heartbeatTask = null;
        if (task != null) {
            task.cancel(false);
        }
    }

    /** More frequent heartbeats in the LOCAL environment. */
    long heartbeatIntervalSeconds() {
        return skinService.getEnvironment() == Environment.LOCAL ? 15 : 60;
    }

    @Nullable
    private String createHmac(long timestamp, int onlinePlayerCount) {
        try {
            return ServerAuth.registrationHmac(this.serverSecret, this.serverId, this.licenceId, timestamp, onlinePlayerCount);
        } catch (IllegalStateException e) {
            plugin.getLogger().log(Level.SEVERE, "Unable to create HMAC!", e);
            return null;
        } catch (IllegalArgumentException e) {
            // Not a secret problem: Server_Id / Licence_Id are no valid IDs.
            plugin.getLogger().severe(() -> "Licence_Id or Server_Id in config.yml is not a valid ID ("
                    + e.getMessage() + "). Copy them from https://dashboard.example.");
            return null;
        }
    }

    private void subscribe(String destination, Consumer<String> handler) {
        StompWebSocketClient client = this.stompClient;
        if (client == null || !client.isOpen()) {
            plugin.getLogger().warning(() -> "Cannot subscribe to " + destination + " - WebSocket not connected.");
            return;
        }

        String subscriptionId = "sub-" + this.subscriptionCounter.getAndIncrement();
        this.subscriptionHandlers.put(subscriptionId, handler);

        String frame = "SUBSCRIBE\n"
                + "id:" + subscriptionId + "\n"
                + "destination:" + destination + "\n"
                + "\n"
                + "\0";
        client.send(frame);
    }

    private void sendStompFrame(String destination, Object body, @Nullable String jwt) {
        String payload = gson.toJson(body);
        int contentLength = payload.getBytes(StandardCharsets.UTF_8).length;

        StringBuilder frame = new StringBuilder();
        frame.append("SEND\n");
        frame.append("destination:").append(destination).append("\n");
        frame.append("content-type:application/json\n");
        if (jwt != null) {
            frame.append("Authorization:Bearer ").append(jwt).append("\n");
        }
        frame.append("content-length:").append(contentLength).append("\n");
        frame.append("\n");
        frame.append(payload);
        frame.append("\0");

        sendRaw(frame.toString());
    }

    private void sendRaw(String frame) {
        StompWebSocketClient client = this.stompClient;
        if (client != null && client.isOpen()) {
            client.send(frame);
        } else {
            plugin.getLogger().warning("Cannot send STOMP message – WebSocket not connected.");
        }
    }

    private void handleFrame(String frame) {
        if (frame.isEmpty() || frame.equals("\n") || frame.equals("\r\n")) return;

        String normalized = frame.replace("\r\n", "\n");

        int separatorIndex = normalized.indexOf("\n\n");
        if (separatorIndex < 0) {
            plugin.getLogger().warning(() -> "[STOMP] Could not find end-of-headers in frame, dropping. Raw (escaped): "
                    + frame.replace("\n", "\\n").replace("\r", "\\r").replace("\0", "\\0"));
            return;
        }

        String headerSection = normalized.substring(0, separatorIndex);
        String body = normalized.substring(separatorIndex + 2);
        if (body.endsWith("\0")) {
            body = body.substring(0, body.length() - 1);
        }

        String[] headerLines = headerSection.split("\n");
        String command = headerLines[0].trim();

        Map<String, String> headers = parseHeaders(headerLines);

        DebugLog.log(plugin, () -> "[STOMP] Parsed frame: command=" + command
                + ", destination=" + headers.get("destination")
                + ", subscription=" + headers.get("subscription"));

        dispatchFrame(command, headers, body);
    }

    private static Map<String, String> parseHeaders(String[] headerLines) {
        Map<String, String> headers = new LinkedHashMap<>();
        for (int i = 1; i < headerLines.length; i++) {
            int colon = headerLines[i].indexOf(':');
            if (colon > 0) {
                headers.put(headerLines[i].substring(0, colon).trim(),
                        headerLines[i].substring(colon + 1).trim());
            }
        }
        return headers;
    }

    private void dispatchFrame(String command, Map<String, String> headers, String body) {
        switch (command) {
            case "CONNECTED" -> {
                // Mark the client as having received the CONNECTED frame.
                StompWebSocketClient client = this.stompClient;
                if (client != null) client.connectedFrameReceived = true;
                handleStompConnected(headers);
            }
            case "MESSAGE" -> handleMessage(headers, body);
            case "ERROR" -> {
                if (this.stompConnected) {
                    plugin.getLogger().severe(() -> "STOMP ERROR: " + describeStompError(headers, body));
                } else {
                    // Rejected before the session was established
                    handleAuthRejected(headers.getOrDefault("message", ""), body);
                }
            }
            default -> plugin.getLogger().warning(() -> "[STOMP] Unhandled frame command: " + command);
        }
    }

    /** Combines the 'message' header and the body of a STOMP ERROR frame into one message. */
    static String describeStompError(Map<String, String> headers, String body) {
        String rawMessage = headers.getOrDefault("message", "").trim();
        String rawBody = body.trim();

        String message;
        if (rawBody.isEmpty() || rawBody.equals(rawMessage)) {
            message = rawMessage.isEmpty() ? "<no message>" : rawMessage;
        } else {
            message = rawMessage.isEmpty() ? rawBody : rawMessage + " (" + rawBody + ")";
        }
        return message;
    }

    /**
     * The ERROR frame right after the CONNECT: the backend rejected the authentication of this
     * server. Logs the cause with a hint and stops the connection.
     */
    private void handleAuthRejected(String message, String body) {
        String handshakeCode = message.trim();
        String handshakeDetail = body.trim();
        // the body is only shown when it adds something to the code
        String detail = handshakeDetail.isEmpty() || handshakeDetail.equals(handshakeCode) ? "" : handshakeDetail;
        String cause = handshakeCode.isEmpty() ? detail
                : "code " + handshakeCode + (detail.isEmpty() ? "" : ": " + detail);

        plugin.getLogger().severe(() -> "The backend rejected the authentication of this server"
                + (cause.isEmpty() ? "" : " (" + cause + ")") + ". "
                + ("SERVER_SECRET_REQUIRED".equals(handshakeCode.toUpperCase(Locale.ROOT))
                        ? secretRequiredHint() : checkAuthHint())
                + " The connection to the backend has been stopped. " + retryHint());
        stopConnection();
    }

    private String checkAuthHint() {
        return "Check that Server_Secret in plugins/" + plugin.getName()
                + "/config.yml matches the current secret of this server at https://dashboard.example"
                + " (it changes when it is regenerated), that Server_Id is correct"
                + " and that the server clock is accurate.";
    }

    /**
     * The backend closed the connection right after the CONNECT without any ERROR frame.
     * The first four times are only logged; the fifth time in a row stops the connection.
     *
     * @return whether the connection has been stopped (= do not reconnect)
     */
    private boolean onPrematureClose() {
        int count = closeAfterConnectCount.incrementAndGet();
        if (count < 5) {
            plugin.getLogger().warning(() -> "The backend closed the connection right after the STOMP CONNECT (" + count + "/" + 5
                    + "). This usually means the authentication was rejected.");
            return false;
        }

        plugin.getLogger().severe(() -> "The backend closed the connection right after the STOMP CONNECT 5 times in a row: the authentication of this server was rejected. "
                + checkAuthHint() + " Giving up. " + retryHint());
        stopConnection();
        return true;
    }

    String buildConnectFrame(long timestamp) {
        StringBuilder frame = new StringBuilder("CONNECT\naccept-version:1.2\nheart-beat:0,0\n");
        try {
            // The passcode is derived from the secret and the timestamp.
            frame.append("login:").append(ServerAuth.normalizeUuid(this.licenceId)).append('\n')
                    .append("passcode:").append(ServerAuth.signConnect(this.serverSecret,
                            this.licenceId, timestamp)).append('\n')
                    .append("x-sc-timestamp:").append(timestamp).append('\n');
        } catch (IllegalArgumentException e) {
            plugin.getLogger().severe(() -> "Server_Id in config.yml is not a valid ID."
                    + " Copy it from https://dashboard.example.");
            // Fall back to a CONNECT with the id as-is and no passcode.
            frame.setLength(0);
            frame.append("CONNECT\naccept-version:1.2\nheart-beat:0,0\n")
                    .append("login:").append(this.licenceId).append('\n');
        }
        return frame.append("\n\0").toString();
    }

    private void handleMessage(Map<String, String> headers, String body) {
        String subscriptionId = headers.get("subscription");
        String destination = headers.get("destination");

        if (subscriptionId == null) {
            plugin.getLogger().warning(() -> "[STOMP] MESSAGE has no subscription header. Headers: " + headers);
            return;
        }

        Consumer<String> handler = this.subscriptionHandlers.get(subscriptionId);
        if (handler == null) {
            plugin.getLogger().warning(() -> "[STOMP] No handler found for subscription=" + subscriptionId
                    + ", destination=" + destination
                    + ". Known subscriptions: " + this.subscriptionHandlers.keySet());
            return;
        }

        if (StringUtil.isBlank(body)) {
            plugin.getLogger().warning(() -> "[STOMP] Received empty body for subscription=" + subscriptionId
                    + ", destination=" + destination);
            return;
        }

        try {
            handler.accept(body);
        } catch (Exception e) {
            plugin.getLogger().log(Level.WARNING, e, () -> "Failed to handle STOMP MESSAGE for " + destination);
        }
    }

    /** Removes JWTs from the verbose STOMP frame log output, cutting off very long frames. */
    static String redactJwt(String frame) {
        String redacted = jwtRedactPattern.matcher(frame).replaceAll("$1<redacted>\"");
        String cut = redacted.length() > 200 ? redacted.substring(0, 200) + "…" : redacted;
        return cut.replace("\n", "\\n").replace("\r", "\\r").replace("\0", "\\0");
    }

    @Generated
    public boolean isDisableVanillaSkinReset() {
        return disableVanillaSkinReset;
    }

    private class StompWebSocketClient extends WebSocketClient {
        /** True once the WebSocket transport has been opened (set in {@link #sendConnect()}). */
        volatile boolean transportOpened;
        /** True only after the STOMP CONNECTED frame (set in {@link #dispatchFrame}). */
        volatile boolean connectedFrameReceived;
        /** Diagnosis detail of a failed handshake, picked up by {@link #connectOnce}. */
        @Nullable
        volatile String lastError;

        public StompWebSocketClient(URI serverUri) {
            super(serverUri);
        }

        @Override
        public void onOpen(ServerHandshake handshakedata) {
            sendConnect();

            // If the backend does not answer the CONNECT within 15 s, the connection is closed.
            try {
                scheduler.schedule(() -> {
                    if (this == stompClient && !stompConnected && !shutdown.get()) {
                        logConnectionProblem("Backend did not answer the STOMP handshake, reconnecting.", null);
                        closeClient(this);
                    }
                }, 15, TimeUnit.SECONDS);
            } catch (RejectedExecutionException e) {
                // executor shut down, nothing to watch anymore
            }
        }

        @Override
        public void onMessage(String message) {
            if (this != stompClient) {
                // Messages of a replaced client are ignored.
                return;
            }
            DebugLog.log(plugin, () -> "[STOMP] Raw frame received (" + message.length() + " chars): " + BackendWebSocketService.redactJwt(message));
            handleFrame(message);
        }

        @Override
        public void onClose(int code, String reason, boolean remote) {
            if (this != stompClient) {
                // A replaced client's close is ignored.
                return;
            }

            boolean wasEstablished = stompConnected;
            stompConnected = false;
            sessionJwt = null;

            String details = "code=" + code + ", reason=" + reason + ", remote=" + remote;
            if (code != -1 && transportOpened) {
                logConnectionProblem(wasEstablished
                        ? "Lost the connection to the backend (" + details + "), reconnecting."
                        : "WebSocket closed (" + details + ").", null);
            } else {
                if (lastError == null && reason != null && !reason.isEmpty()) {
                    lastError = reason;
                }
                plugin.getLogger().fine(() -> "WebSocket closed (" + details + ").");
            }
            cancelHeartbeat();

            if (remote && this.transportOpened && !connectedFrameReceived && !shutdown.get()) {
                if (onPrematureClose()) {
                    return; // stopConnection(), no reconnect
                }
            }

            scheduleReconnect();
        }

        @Override
        public void onError(Exception ex) {
            if (this != stompClient) {
                return;
            }

            if (ex instanceof IOException || !connectedFrameReceived) {
                // The reason is logged by onClose; here only at FINE.
                this.lastError = ex.toString();
                plugin.getLogger().log(Level.FINE, "WebSocket error", ex);
            } else {
                plugin.getLogger().log(Level.SEVERE, "WebSocket error", ex);
            }
        }

        private void sendConnect() {
            transportOpened = true;
            sendRaw(buildConnectFrame(System.currentTimeMillis()));
        }
    }

    private static final class PendingPlayerToken {
        private final Consumer<PlayerTokenResponse> onSuccess;
        private final Consumer<String> onFailure;

        private PendingPlayerToken(Consumer<PlayerTokenResponse> onSuccess, Consumer<String> onFailure) {
            this.onSuccess = onSuccess;
            this.onFailure = onFailure;
        }
    }
}
