/*
 * A loopback WebSocket server speaks enough STOMP for the tests. It splits each incoming text
 * message into frames, answers CONNECT, SUBSCRIBE and a few SEND destinations from its in-memory
 * skins, flags and default skin, and then records the frame. A SUBSCRIBE stores the client's
 * subscription id per destination, and push later puts that id on every MESSAGE it sends there.
 * Tests change the answers through the volatile fields and block in await until the plug-in has
 * sent a given frame.
 */
package de.fendebex.skincreator.tests;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * The tests' own backend: a STOMP-over-WebSocket peer on a free loopback port that accepts the server
 * and answers as the backend answers a registered server. It records every frame the plug-in sends.
 */
final class StompPeer extends WebSocketServer {
    /**
     * One parsed frame; body is everything after the first blank line, or empty if there was none.
     */
    record Frame(String command, Map<String, String> headers, String body) {
        JsonObject json() {
            // Parses the body on every call, so a body that is not a JSON object makes this throw.
            return JsonParser.parseString(body).getAsJsonObject();
        }

        String get(String field) {
            JsonElement e = json().get(field);
            // A missing field and a JSON null both give null; numbers come back as their text.
            return e == null || e.isJsonNull() ? null : e.getAsString();
        }
    }

    /**
     * Copy-on-write, so await can stream it on a test thread while the socket thread appends.
     */
    final List<Frame> frames = new CopyOnWriteArrayList<>();
    /** Destination → subscription id, of the latest connection. */
    final Map<String, String> subscriptions = new ConcurrentHashMap<>();
    /** The skins the backend holds, per player. */
    final Map<UUID, JsonArray> skins = new ConcurrentHashMap<>();
    volatile JsonObject defaultSkin;
    volatile boolean disableReset;
    /**
     * When false, the peer records the matching SEND but never replies, leaving the plug-in
     * waiting.
     */
    volatile boolean answerRegister = true;
    volatile boolean answerSkins = true;
    /**
     * Only the latest opened socket; send and drop need a client to have connected first.
     */
    private volatile WebSocket connection;
    /**
     * Numbers the register answers so each jwt differs: jwt-1, then jwt-2.
     */
    private int registrations;
    /**
     * Released by onStart, so the constructor returns only once the server listens.
     */
    private final CountDownLatch started = new CountDownLatch(1);

    StompPeer() throws InterruptedException {
        // Port 0 lets the system choose a free port.
        super(new InetSocketAddress("127.0.0.1", 0));
        setReuseAddr(true);
        setDaemon(true);
        start();
        if (!started.await(10, TimeUnit.SECONDS)) fail("peer did not start");
    }

    String url() {
        return "ws://127.0.0.1:" + getPort() + "/ws/server";
    }

    static String tex(String name) {
        return b64("{\"textures\":{\"SKIN\":{\"url\":\"http://textures.minecraft.net/texture/" + name + "\"}}}");
    }

    static String sig(String name) {
        return b64("signature of " + name);
    }

    private static String b64(String s) {
        return Base64.getEncoder().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }

    static UUID skinId(UUID player, String name) {
        // A name-based UUID, so a test can recompute the id that addSkins stored for the same
        // player and name.
        return UUID.nameUUIDFromBytes((player + name).getBytes(StandardCharsets.UTF_8));
    }

    /** Gives the player skins with these names; the first one is selected when selectFirst. */
    void addSkins(UUID player, boolean selectFirst, String... names) {
        // Repeated calls for one player append to the same array.
        JsonArray list = skins.computeIfAbsent(player, p -> new JsonArray());
        for (String name : names) {
            JsonObject skin = new JsonObject();
            skin.addProperty("id", skinId(player, name).toString());
            skin.addProperty("name", name);
            skin.addProperty("value", tex(name));
            skin.addProperty("signature", sig(name));
            skin.addProperty("player_uuid", player.toString());
            // Only a skin added to an empty list can be selected: addSkins(p, true, "a", "b")
            // selects a only, and a later call for p selects nothing.
            skin.addProperty("is_selected", selectFirst && list.isEmpty());
            list.add(skin);
        }
    }

    void setDefaultSkin(String name) {
        defaultSkin = name == null ? null : obj("value", tex(name), "signature", sig(name));
    }

    static JsonObject obj(Object... pairs) {
        JsonObject o = new JsonObject();
        // Pairs alternate a String key and its value.
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            // JSON values are kept as-is, booleans and numbers stay typed, and anything else
            // becomes text; a null value becomes JSON null.
            if (v instanceof JsonElement e) o.add((String) pairs[i], e);
            else if (v instanceof Boolean b) o.addProperty((String) pairs[i], b);
            else if (v instanceof Number n) o.addProperty((String) pairs[i], n);
            else o.addProperty((String) pairs[i], v == null ? null : v.toString());
        }
        return o;
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // A new connection replaces the previous one as the target of send.
        connection = conn;
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        // One WebSocket message may carry several NUL-terminated frames; turning CRLF into LF
        // first means the splits below only look for \n.
        for (String raw : message.replace("\r\n", "\n").split("\0")) {
            // Drops the empty lines that STOMP allows between frames.
            raw = raw.replaceFirst("^\n+", "");
            if (raw.isBlank()) continue;
            int end = raw.indexOf("\n\n");
            String[] lines = (end < 0 ? raw : raw.substring(0, end)).split("\n");
            Map<String, String> headers = new HashMap<>();
            for (int i = 1; i < lines.length; i++) {
                int colon = lines[i].indexOf(':');
                // A repeated header keeps its first value; lines without a key before the colon
                // are skipped, and values are not unescaped.
                if (colon > 0) headers.putIfAbsent(lines[i].substring(0, colon), lines[i].substring(colon + 1));
            }
            Frame frame = new Frame(lines[0].trim(), headers, end < 0 ? "" : raw.substring(end + 2));
            // Answering before recording means that once await sees a frame, its reply has already
            // been sent.
            answer(frame);
            frames.add(frame);
        }
    }

    private void answer(Frame frame) {
        String destination = frame.headers().getOrDefault("destination", "");
        switch (frame.command()) {
            // heart-beat 0,0 turns heart-beating off for the session.
            case "CONNECT" -> send("CONNECTED\nversion:1.2\nheart-beat:0,0\nsession:peer-session\n\n");
            case "SUBSCRIBE" -> subscriptions.put(destination, frame.headers().get("id"));
            case "SEND" -> {
                if (destination.equals("/app/server/register") && answerRegister) {
                    JsonArray all = new JsonArray();
                    // The register answer carries the skins of every player in one flat array.
                    skins.values().forEach(all::addAll);
                    push("/user/queue/register-response", obj("jwt", "jwt-" + ++registrations, "player_skins", all,
                            "default_skin", defaultSkin, "disable_vanilla_skin_reset", disableReset,
                            "default_skin_opted_out_players", new JsonArray()));
                } else if (destination.equals("/app/skin/getPlayerToken")) {
                    String player = frame.get("player_uuid");
                    // The token is derived from the player id, so tests can predict it.
                    push("/user/queue/skin/player-token-response", obj("player_uuid", player, "token", "token-" + player));
                } else if (destination.equals("/app/skin/getPlayerSkins") && answerSkins) {
                    String player = frame.get("player_uuid");
                    push("/user/queue/skin/player-skins-response", obj("player_uuid", player,
                            "data", skins.getOrDefault(UUID.fromString(player), new JsonArray())));
                }
            }
            // Other commands, such as DISCONNECT, are only recorded.
            default -> {
            }
        }
    }

    /** Sends a MESSAGE on the plug-in's subscription of that destination. */
    void push(String destination, JsonObject body) {
        // Addresses the message with the id from the SUBSCRIBE recorded for this destination, and
        // draws a fresh message-id for each push.
        send("MESSAGE\ndestination:" + destination + "\nsubscription:" + subscriptions.get(destination)
                + "\nmessage-id:" + UUID.randomUUID() + "\ncontent-type:application/json\n\n" + body);
    }

    void pushError(int status, String code) {
        push("/user/queue/errors", obj("status_code", status, "code", code, "message", "Backend says " + code));
    }

    void drop() {
        // Closes only the latest connection, so the plug-in sees the backend go away.
        connection.close();
    }

    private void send(String frame) {
        WebSocket target = connection;
        // The NUL ends the STOMP frame.
        target.send(frame + "\0");
        // Java-WebSocket's selector may drop the write interest a send from another thread has just set,
        // leaving the frame queued: ask for the write once more.
        CompletableFuture.delayedExecutor(20, TimeUnit.MILLISECONDS).execute(() -> onWriteDemand(target));
    }

    long count(String command, String destination) {
        // A null destination counts every frame with that command.
        return frames.stream().filter(f -> matches(f, command, destination)).count();
    }

    /** Waits up to 10 s for the n-th frame (from 1) the plug-in sent with that command (and destination). */
    Frame await(String command, String destination, int n) {
        // Polls every 20 ms against a 10-second nanoTime deadline.
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (System.nanoTime() < end) {
            List<Frame> found = frames.stream().filter(f -> matches(f, command, destination)).toList();
            if (found.size() >= n) return found.get(n - 1);
            LockSupport.parkNanos(20_000_000);
        }
        // fail throws, so nothing is returned; the message lists the command and destination of
        // every frame received.
        return fail("peer got no " + command + " " + destination + " #" + n + "; got: "
                + frames.stream().map(f -> f.command() + " " + f.headers().get("destination")).toList());
    }

    private static boolean matches(Frame f, String command, String destination) {
        return f.command().equals(command) && (destination == null || destination.equals(f.headers().get("destination")));
    }
}
