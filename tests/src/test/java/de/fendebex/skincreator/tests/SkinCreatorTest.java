package de.fendebex.skincreator.tests;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static de.fendebex.skincreator.tests.StompPeer.obj;
import static de.fendebex.skincreator.tests.StompPeer.sig;
import static de.fendebex.skincreator.tests.StompPeer.skinId;
import static de.fendebex.skincreator.tests.StompPeer.tex;
import static de.fendebex.skincreator.tests.TestServer.uuid;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Each test starts the stand-in server with the plug-in jar in plugins/ and drives it by console lines. */
class SkinCreatorTest {
    private static final String PREFIX = "§8[§bSkinCreator§8] ";
    private final String serverId = UUID.randomUUID().toString();
    private final String licenceId = UUID.randomUUID().toString();
    private final String secret = HexFormat.of().formatHex(new SecureRandom().generateSeed(32));

    @TempDir
    File dir;
    private TestServer server;
    private StompPeer peer;

    @AfterEach
    void tearDown() throws InterruptedException {
        if (server != null) server.stop();
        if (peer != null) peer.stop(1000);
    }

    /** A server with complete credentials whose Backend_Url points at the test's peer. */
    private TestServer withPeer(String... jars) throws InterruptedException {
        if (peer == null) peer = new StompPeer();
        server = new TestServer(dir, jars).set("Server_Id", serverId).set("Licence_Id", licenceId)
                .set("Server_Secret", "'" + secret + "'").set("Backend_Url", peer.url())
                .set("Frontend_Url", "'https://editor.test/'");
        return server;
    }

    /** Starts the server and waits until it registered with the peer. */
    private TestServer registered(String... jars) throws InterruptedException {
        withPeer(jars).start().await("[SkinCreator] Successfully registered with backend.");
        return server;
    }

    private static String textures(String player, String skin) {
        return "[" + player + "] textures " + tex(skin) + " " + sig(skin);
    }

    private static String hmac(String key, String message) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return HexFormat.of().formatHex(mac.doFinal(message.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    void firstStartWithoutCredentialsCreatesFilesAndDoesNotConnect() throws Exception {
        peer = new StompPeer();
        server = new TestServer(dir).set("Backend_Url", peer.url()).set("Metrics", null).start();
        server.await("[log] SEVERE [SkinCreator]", "will NOT connect");
        server.await("[log] SEVERE [SkinCreator]", "Server_Secret is missing.");
        server.await("[log] INFO [SkinCreator] Applying skins with Paper.");
        for (String file : List.of("config.yml", "locale/messages_en.yml", "locale/messages_de.yml", "custom_model.yml")) {
            assertTrue(server.file("plugins/SkinCreator/" + file).isFile(), file);
        }
        // missing keys are added to the existing config.yml
        assertTrue(server.read("plugins/SkinCreator/config.yml").contains("Server_Secret:"));
        // Metrics is on by default
        assertTrue(server.file("plugins/bStats/config.yml").isFile());

        server.join("Alex");
        server.console("as Alex sc edit");
        server.await("[Alex] " + PREFIX + "§cThe skin service is not available right now.");
        assertTrue(peer.frames.isEmpty(), "no STOMP frame expected: " + peer.frames);
        // Debug is off by default: no debug lines
        assertEquals(0, server.count("[Debug]"));
    }

    @Test
    void helpAndTabCompletionShowWhatTheSenderMayUse() {
        server = new TestServer(dir).start();
        server.console("sc");
        server.await("[console] " + PREFIX + "§7Commands:");
        for (String help : List.of("/sc edit §7-", "/sc edit <player>", "/sc choose §7-", "/sc choose <player>", "/sc rollback §7-",
                "/sc rollback <player>", "/sc default_skin §7-", "/sc default_skin <player>", "/sc applyconfig <code>")) {
            server.await("[console] §b" + help);
        }
        server.join("Alex");
        server.console("as Alex sc");
        server.await("[Alex] " + PREFIX + "§7Commands:");
        server.await("[Alex] §b/sc choose §7- choose one of your skins");
        server.assertNone("[Alex] §b/sc choose <player>");
        server.assertNone("[Alex] §b/sc applyconfig");
        server.console("tab Alex sc ");
        assertEquals("[Alex] tab: edit, choose, rollback, default_skin", server.await("[Alex] tab:"));

        server.console("op Alex");
        server.console("as Alex sc");
        server.await("[Alex] §b/sc choose <player> §7- open a player's skin menu");
        server.await("[Alex] §b/sc applyconfig <code>");
        server.console("tab console sc ");
        assertEquals("[console] tab: edit, choose, rollback, default_skin, applyconfig", server.await("[console] tab:"));
        server.join("Bob");
        server.console("tab Alex sc edit A");
        assertTrue(server.await("[Alex] tab:").matches("\\[Alex] tab: (.*, )?Alex(, .*)?"));
    }

    @Test
    void editSendsTheEditorLinkWithTheBackendToken() throws Exception {
        registered();
        server.join("Alex");
        server.console("as Alex sc edit");
        server.await("[Alex]", "Click here", " to design your skin.",
                "{click OPEN_URL https://editor.test?token=token-" + uuid("Alex") + "}", "{hover Open the skin editor}");
        assertEquals(uuid("Alex").toString(), peer.await("SEND", "/app/skin/getPlayerToken", 1).get("player_uuid"));

        server.console("as Alex sc edit Alex");
        server.await("[Alex] " + PREFIX + "§cYou do not have permission to do that.");
        server.console("sc edit Bob");
        server.await("[console] " + PREFIX + "§cBob is not online.");
        server.console("sc edit Alex");
        server.await("[console] " + PREFIX + "§7Alex got the link to the skin editor.");
        server.await("[Alex]", "{click OPEN_URL https://editor.test?token=");

        // the short [url] form of an edited message is clickable too
        server.stop();
        server.write("plugins/SkinCreator/locale/messages_en.yml", "Messages:\n  Click_To_Configure_Skin: '[url]%url%[/url]'\n");
        server.start().await("Successfully registered with backend.");
        server.join("Alex");
        server.console("as Alex sc edit");
        server.await("[Alex] https://editor.test?token=", "{click OPEN_URL https://editor.test?token=token-" + uuid("Alex") + "}");
    }

    @Test
    void chooseShowsTheSkinsAsHeadsAndAppliesTheClickedOne() throws Exception {
        peer = new StompPeer();
        peer.addSkins(uuid("Alex"), false, "Red", "Blue");
        String[] many = new String[46];
        for (int i = 0; i < many.length; i++) many[i] = "s" + (i + 1);
        peer.addSkins(uuid("Bob"), false, many);
        withPeer().set("Debug", "true").write("plugins/SkinCreator/custom_model.yml",
                "Models:\n  wardrobe_skin: minecraft:custom_head\n  next_page: minecraft:arrow_next\n");
        server.start().await("Successfully registered with backend.");

        server.join("Alex");
        server.await("[Debug] Received 2 skin(s) for player " + uuid("Alex"));
        server.console("as Alex sc choose");
        server.await("[Alex] inventory \"Your skins\" (54)");
        server.await("[Alex]   9: PLAYER_HEAD \"Red\" model=minecraft:custom_head textures=" + tex("Red"));
        server.await("[Alex]   10: PLAYER_HEAD \"Blue\" model=minecraft:custom_head textures=" + tex("Blue"));
        server.console("click Alex 10");
        server.await(textures("Alex", "Blue"));
        server.await("[Alex] " + PREFIX + "§7You now wear the skin §bBlue§7.");
        StompPeer.Frame select = peer.await("SEND", "/app/skin/selectPlayerSkin", 1);
        assertEquals(skinId(uuid("Alex"), "Blue").toString(), select.get("skin_id"));
        assertEquals(uuid("Alex").toString(), select.get("player_uuid"));

        // the backend deletes the applied skin: back to the login skin, as no default skin is set
        server.mark();
        peer.push("/user/queue/skin-cache-update", obj("event_type", "DELETED", "player_uuid", uuid("Alex"),
                "skin_id", skinId(uuid("Alex"), "Blue")));
        server.await(textures("Alex", "login-Alex"));

        server.join("Cleo");
        server.console("as Cleo sc choose");
        server.await("[Cleo] " + PREFIX + "§cYou have no skins yet.");
        server.assertNone("[Cleo] inventory");

        server.join("Bob");
        server.console("as Bob sc choose");
        server.await("[Bob]   53: PLAYER_HEAD \"s45\"");
        server.await("[Bob]   8: GRAY_DYE \"§7Page 2\" model=minecraft:arrow_next");
        server.assertNone("[Bob]   7:");
        server.console("click Bob 8");
        server.await("[Bob]   9: PLAYER_HEAD \"s46\"");
        server.await("[Bob]   7: GRAY_DYE \"§7Page 1\"");
        server.assertNone("[Bob]   10:");
    }

    @Test
    void rollbackAndDefaultSkinFollowTheBackendsServerConfig() throws Exception {
        peer = new StompPeer();
        peer.disableReset = true;
        registered();
        server.join("Alex");
        peer.await("SEND", "/app/skin/getPlayerSkins", 1);
        server.console("as Alex sc rollback");
        server.await("[Alex] " + PREFIX + "§cResetting the skin is disabled on this server.");
        server.console("as Alex sc default_skin");
        server.await("[Alex] " + PREFIX + "§cThis server has no default skin.");
        assertEquals(uuid("Alex").toString(), peer.await("SEND", "/app/skin/enableDefaultSkin", 1).get("player_uuid"));

        // a new default skin is put on everyone online without a skin of their own
        server.mark();
        peer.push("/user/queue/server-config-update", obj("default_skin", obj("value", tex("Default"),
                "signature", sig("Default")), "disable_vanilla_skin_reset", false));
        server.await(textures("Alex", "Default"));
        server.console("as Alex sc default_skin");
        server.await("[Alex] " + PREFIX + "§7You now wear the server's default skin.");

        // a pushed skin is applied; the player then keeps it over the default skin
        peer.addSkins(uuid("Alex"), true, "Green");
        server.mark();
        peer.push("/user/queue/apply-skin", obj("player_uuid", uuid("Alex"), "name", "Green", "value", tex("Green"),
                "signature", sig("Green")));
        server.await(textures("Alex", "Green"));
        server.console("as Alex sc default_skin");
        server.await("[Alex] " + PREFIX + "§7You keep the skin you selected;");

        server.console("as Alex sc rollback");
        server.await(textures("Alex", "login-Alex"));
        server.await("[Alex] " + PREFIX + "§7You wear your normal skin again.");
        assertEquals(uuid("Alex").toString(), peer.await("SEND", "/app/skin/resetPlayerSkin", 1).get("player_uuid"));
    }

    @Test
    void joinAppliesTheSelectedSkinAndTheOfflineCacheRestoresItWhenTheBackendIsSilent() throws Exception {
        peer = new StompPeer();
        peer.addSkins(uuid("Alex"), true, "Purple", "Gray");
        withPeer().set("Debug", "true").start().await("Successfully registered with backend.");
        server.join("Alex");
        server.await(textures("Alex", "Purple"));
        server.await("[log] INFO [SkinCreator] [Debug] Player Alex joined");

        server.stop();
        StompPeer.Frame deactivate = peer.await("SEND", "/app/server/deactivate", 1);
        assertEquals(serverId, deactivate.get("server_id"));
        JsonObject cached = JsonParser.parseString(server.read("plugins/SkinCreator/skin-cache/" + uuid("Alex") + ".json"))
                .getAsJsonObject();
        assertEquals(tex("Purple"), cached.get("value").getAsString());

        peer.skins.clear();
        peer.answerSkins = false;
        server.start().await("Successfully registered with backend.");
        server.join("Alex");
        server.await(textures("Alex", "Purple"));
        server.await("[Debug] Backend has no answer for Alex, applying the last known skin 'Purple'");

        // leaving drops the player: a later push for them is not cached
        server.console("quit Alex");
        peer.push("/user/queue/apply-skin", obj("player_uuid", uuid("Alex"), "name", "Gray", "value", tex("Gray"),
                "signature", sig("Gray")));
        server.await("[Debug] apply-skin for player " + uuid("Alex") + ", who is not online");
    }

    @Test
    void connectionSignsInReconnectsAndHandlesTheErrorClasses() throws Exception {
        registered();
        StompPeer.Frame connect = peer.await("CONNECT", null, 1);
        assertEquals(licenceId, connect.headers().get("login"));
        assertEquals(hmac(secret, "connect|" + licenceId + "|" + connect.headers().get("x-sc-timestamp")),
                connect.headers().get("passcode"));
        JsonObject register = peer.await("SEND", "/app/server/register", 1).json();
        assertEquals(serverId, register.get("server_id").getAsString());
        assertEquals(licenceId, register.get("licence_id").getAsString());
        assertEquals(hmac(secret, serverId + "|" + licenceId + "|" + register.get("timestamp").getAsLong() + "|"
                + register.get("online_players").getAsInt()), register.get("hmac").getAsString());

        // the backend goes away: the plug-in reconnects and registers again
        server.mark();
        peer.drop();
        server.await("[SkinCreator] Lost the connection to the backend");
        peer.await("SEND", "/app/server/register", 2);
        server.await("Successfully registered with backend.");

        // a re-register code makes it register again
        peer.pushError(401, "SESSION_NOT_FOUND");
        peer.await("SEND", "/app/server/register", 3);

        // a suspension: players are told why
        peer.answerRegister = false;
        server.mark();
        peer.pushError(403, "LICENCE_EXPIRED");
        server.await("[log] WARNING [SkinCreator] The backend suspended this server");
        server.join("Alex");
        server.console("as Alex sc edit");
        server.await("[Alex] " + PREFIX + "§cThe skin service licence of this server has expired.");

        // a stop code ends the connection
        server.mark();
        peer.pushError(403, "UNKNOWN_LICENCE");
        server.await("[log] SEVERE [SkinCreator] The backend rejected this server", "The connection to the backend has been stopped.");
    }

    @Test
    void applyConfigStoresTheCredentialsAndConnectsToTheBackend() {
        server = new TestServer(dir).start();
        server.await("will NOT connect");
        String code = "T" + UUID.randomUUID().toString().substring(0, 8);
        server.console("sc applyconfig " + code);
        server.await("[console] " + PREFIX + "§7Fetching the server configuration...");
        server.await("[console] " + PREFIX + "§7The configuration was saved, connecting...");
        // the connection is rebuilt with the new credentials; the backend stand-in refuses the licence
        server.await("[SkinCreator] The backend suspended this server", "LICENCE_EXPIRED");
        String config = server.read("plugins/SkinCreator/config.yml");
        assertTrue(config.matches("(?s).*\\nServer_Id: \"[0-9a-f-]{36}\"\\n.*"), config);
        assertTrue(config.matches("(?s).*\\nLicence_Id: \"[0-9a-f-]{36}\"\\n.*"), config);
        assertTrue(config.matches("(?s).*\\nServer_Secret: \"[0-9a-f]{64}\"\\n.*"), config);
        server.console("sc applyconfig " + code);
        server.await("[console] " + PREFIX + "§cA setup code is being applied already.");
        server.console("sc applyconfig bad!");
        server.await("[console] " + PREFIX + "§cThat is not a setup code.");
        server.join("Alex");
        server.console("as Alex sc edit");
        server.await("[Alex] " + PREFIX + "§cThe skin service licence of this server has expired.");
        // the command waits up to 30 s for the connection
        server.awaitFor(35, "[console] " + PREFIX + "§cThe configuration was saved, but the connection failed.");
        server.console("sc applyconfig " + code);
        server.await("[console] " + PREFIX + "§cThe setup code is invalid or was used already.");
    }

    @Test
    void messagesFollowTheLanguageAndFallBackToEnglish() {
        server = new TestServer(dir).set("Language", "de").start();
        server.console("sc");
        server.await("[console] " + PREFIX + "§7Befehle:");
        server.await("[console] §b/sc choose §7- wähle einen deiner Skins");
        server.stop();

        server.set("Language", "fr").start();
        server.await("[log] WARNING [SkinCreator] Language file", "messages_fr.yml not found, using English.");
        server.console("sc");
        server.await("[console] " + PREFIX + "§7Commands:");
    }

    @Test
    void enablingLogsANewerVersionAndLeavesMetricsOffWhenDisabled() {
        server = new TestServer(dir).start();
        server.await("[log] INFO [SkinCreator] A new version of SkinCreator is available: 99.0.0 (installed: 1.0.0).");
        assertFalse(server.file("plugins/bStats").exists());
    }

    @Test
    void skinsRestorerGetsItsApiEnabledAndThenAppliesTheSkins() throws Exception {
        peer = new StompPeer();
        peer.addSkins(uuid("Alex"), false, "Blue");
        withPeer("skinsrestorer.jar").set("Debug", "true").start();
        server.await("[log] SEVERE [SkinCreator] SkinsRestorer is running in proxy mode, but API is not yet enabled.");
        assertTrue(server.file("plugins/SkinsRestorer/enableSkinStorageAPI.txt").isFile());
        assertTrue(server.file("plugins/SkinsRestorer/disableProxyMode.txt").isFile());
        server.assertNone("Applying skins with");
        server.stop();

        server.start();
        server.await("[log] INFO [SkinCreator] Applying skins with SkinsRestorer.");
        server.await("[log] WARNING [SkinCreator] Applied the recommended SkinsRestorer settings");
        assertTrue(server.read("plugins/SkinsRestorer/config.yml").contains("disableSkinCommand: true"));
        server.await("Successfully registered with backend.");
        server.join("Alex");
        server.await("[Debug] Received 1 skin(s) for player " + uuid("Alex"));
        server.console("as Alex sc choose");
        server.console("click Alex 9");
        server.await("[Debug] Applying skin 'Blue' to Alex with SkinsRestorer.");
        server.await(textures("Alex", "Blue"));
    }

    @Test
    void gsitStandingUpReappliesTheSkin() throws Exception {
        peer = new StompPeer();
        peer.addSkins(uuid("Alex"), true, "Purple");
        withPeer("gsit.jar").set("Debug", "true").start().await("Successfully registered with backend.");
        server.join("Alex");
        server.await(textures("Alex", "Purple"));
        server.console("as Alex sit");
        server.await("[Alex] You sit.");
        server.console("as Alex sit");
        server.await("[Alex] You stand up.");
        server.await("[Debug] Applying current skin 'Purple' to Alex.");
    }
}
