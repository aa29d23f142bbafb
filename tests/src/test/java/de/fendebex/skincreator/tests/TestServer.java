package de.fendebex.skincreator.tests;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;

import standin.paper.StandInServer;

import static org.junit.jupiter.api.Assertions.fail;

/**
 * A temp server dir with the plug-in jar (and the jars a test asks for) in plugins/, a config.yml from
 * the test's keys, the stand-in server started on it and its output lines collected.
 */
final class TestServer {
    private static int backendPort;

    final File dir;
    final List<String> out = new CopyOnWriteArrayList<>();
    /** Raw YAML values of config.yml; a null value leaves the key out. */
    final Map<String, String> config = new LinkedHashMap<>();
    private volatile int from;
    private StandInServer server;

    TestServer(File dir, String... jars) {
        this.dir = dir;
        config.put("Metrics", "false");
        config.put("Backend_Url", backend());
        try {
            Files.createDirectories(new File(dir, "plugins/SkinCreator").toPath());
            write("server.properties", "online-mode=false\n");
            for (String jar : jars) copy(jar);
            copy("skincreator.jar");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The backend stand-in, started once in this JVM on a free port; it reports version 99.0.0. */
    static synchronized String backend() {
        if (backendPort == 0) {
            int port = freePort();
            Thread thread = new Thread(() -> {
                try {
                    standin.backend.Main.main(new String[] {String.valueOf(port), "99.0.0"});
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }, "backend-stand-in");
            thread.setDaemon(true);
            thread.start();
            for (long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10); backendPort == 0; ) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    backendPort = port;
                } catch (IOException e) {
                    if (System.nanoTime() > end) fail("backend stand-in did not start");
                    LockSupport.parkNanos(50_000_000);
                }
            }
        }
        return "ws://127.0.0.1:" + backendPort + "/ws/server";
    }

    private static int freePort() {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static UUID uuid(String player) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + player).getBytes(StandardCharsets.UTF_8));
    }

    TestServer set(String key, String yamlValue) {
        config.put(key, yamlValue);
        return this;
    }

    private void copy(String jarProperty) throws IOException {
        File jar = new File(System.getProperty(jarProperty));
        Files.copy(jar.toPath(), new File(dir, "plugins/" + jar.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    void write(String path, String content) {
        try {
            Files.writeString(file(path).toPath(), content);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    String read(String path) {
        try {
            return Files.readString(file(path).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    File file(String path) {
        return new File(dir, path);
    }

    /** Writes config.yml (when keys are set) and starts the server; awaits then look at the new output only. */
    TestServer start() {
        StringBuilder yaml = new StringBuilder();
        config.forEach((key, value) -> {
            if (value != null) yaml.append(key).append(": ").append(value).append('\n');
        });
        write("plugins/SkinCreator/config.yml", yaml.toString());
        from = out.size();
        server = StandInServer.start(dir, out::add);
        return this;
    }

    void stop() {
        if (server != null) server.stop();
    }

    /** Runs a console line; later awaits look at the output from here on. */
    void console(String line) {
        from = out.size();
        server.console(line);
    }

    /** A player joins with login textures of their own. */
    void join(String name) {
        console("join " + name + " " + StompPeer.tex("login-" + name) + " " + StompPeer.sig("login-" + name));
    }

    void mark() {
        from = out.size();
    }

    String await(String... parts) {
        return awaitFor(10, parts);
    }

    /** Waits for an output line since the last mark that contains all parts. */
    String awaitFor(int seconds, String... parts) {
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds);
        while (true) {
            for (int i = from; i < out.size(); i++) {
                String line = out.get(i);
                if (Arrays.stream(parts).allMatch(line::contains)) return line;
            }
            if (System.nanoTime() > end) return fail("no line with " + Arrays.toString(parts) + " in:\n" + dump());
            LockSupport.parkNanos(20_000_000);
        }
    }

    /** Fails if an output line since the last mark contains all parts. */
    void assertNone(String... parts) {
        for (int i = from; i < out.size(); i++) {
            String line = out.get(i);
            if (Arrays.stream(parts).allMatch(line::contains)) fail("unexpected line " + line + " in:\n" + dump());
        }
    }

    long count(String... parts) {
        return out.stream().filter(line -> Arrays.stream(parts).allMatch(line::contains)).count();
    }

    private String dump() {
        return String.join("\n", out.subList(Math.max(0, out.size() - 150), out.size()));
    }
}
