package de.fendebex.skincreator.repository;

import com.google.gson.Gson;

import de.fendebex.skincreator.entities.CachedSkinTexture;
import de.fendebex.skincreator.entities.SkinProperty;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.jetbrains.annotations.Nullable;

/**
 * The last skin applied to each player, kept in the folder as {@code <player uuid>.json} (a
 * {@link CachedSkinTexture}), so it can be restored while the backend does not answer. Reads,
 * writes and deletes run in order on one background thread between {@link #start()} and
 * {@link #shutdown()}; outside that time they run on the calling thread.
 */
public class OfflineSkinCache {

    private static final Gson gson = new Gson();

    private final File folder;
    private final Logger logger;
    /** Players whose cached skin is being looked up and may still be restored. */
    private final Set<UUID> activeLookups = ConcurrentHashMap.newKeySet();
    /** Players who wear a skin restored from this cache. */
    private final Set<UUID> restored = ConcurrentHashMap.newKeySet();
    @Nullable
    private volatile ExecutorService executor;

    public OfflineSkinCache(File folder, Logger logger) {
        this.folder = folder;
        this.logger = logger;
    }

    public void start() {
        executor = Executors.newSingleThreadExecutor(r -> {
            Thread t = new Thread(r, "SkinCreator-SkinCache");
            t.setDaemon(true);
            return t;
        });
    }

    /** Stops the background thread once the pending writes are done. */
    public void shutdown() {
        ExecutorService current = executor;
        executor = null;
        if (current == null) {
            return;
        }
        current.shutdown();
        try {
            if (!current.awaitTermination(10, TimeUnit.SECONDS)) {
                logger.warning("Timed out writing the skin cache in " + folder.getPath() + ".");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void run(Runnable task) {
        ExecutorService current = executor;
        if (current != null) {
            try {
                current.execute(task);
                return;
            } catch (RejectedExecutionException ignored) {
                // shut down meanwhile: run it here
            }
        }
        task.run();
    }

    private File fileOf(UUID player) {
        return new File(folder, player + ".json");
    }

    /** Starts a lookup; storing or invalidating the player's skin, or unloading the player, ends it. */
    public void beginLookup(UUID player) {
        activeLookups.add(player);
    }

    public boolean isLookupActive(UUID player) {
        return activeLookups.contains(player);
    }

    /** Hands the cached skin (null when there is none usable) to the callback, off the main thread. */
    public void load(UUID player, Consumer<CachedSkinTexture> callback) {
        run(() -> callback.accept(read(player)));
    }

    /** Reads the cached skin on the calling thread; null when there is none with value and signature. */
    @Nullable
    public CachedSkinTexture read(UUID player) {
        File file = fileOf(player);
        if (!file.isFile()) {
            return null;
        }
        try {
            CachedSkinTexture texture = gson.fromJson(Files.readString(file.toPath(), StandardCharsets.UTF_8),
                    CachedSkinTexture.class);
            return texture != null && texture.isComplete() ? texture : null;
        } catch (IOException | RuntimeException e) {
            logger.log(Level.WARNING, e, () -> "Unable to read the cached skin " + file.getPath());
            return null;
        }
    }

    public void store(UUID player, @Nullable UUID skinId, String skinName, SkinProperty property) {
        activeLookups.remove(player);
        CachedSkinTexture texture = new CachedSkinTexture(player, skinId, skinName, property.getValue(),
                property.getSignature(), System.currentTimeMillis());
        run(() -> {
            File file = fileOf(player);
            try {
                Files.createDirectories(folder.toPath());
                Files.writeString(file.toPath(), gson.toJson(texture), StandardCharsets.UTF_8);
            } catch (IOException | RuntimeException e) {
                logger.log(Level.WARNING, e, () -> "Unable to write the cached skin " + file.getPath());
            }
        });
    }

    /** Deletes the player's cached skin. */
    public void invalidate(UUID player) {
        activeLookups.remove(player);
        run(() -> {
            File file = fileOf(player);
            if (file.exists() && !file.delete()) {
                logger.warning(() -> "Unable to delete the cached skin " + file.getPath());
            }
        });
    }

    public void markRestored(UUID player) {
        restored.add(player);
    }

    /** @return whether the player wore a skin restored from this cache */
    public boolean clearRestored(UUID player) {
        return restored.remove(player);
    }

    /** Forgets the player's marks; the file stays for the next join. */
    public void unload(UUID player) {
        activeLookups.remove(player);
        restored.remove(player);
    }
}
