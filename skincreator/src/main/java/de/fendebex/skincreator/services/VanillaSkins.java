package de.fendebex.skincreator.services;

import de.fendebex.skincreator.entities.CachedSkinTexture;
import de.fendebex.skincreator.entities.SkinProperty;
import de.fendebex.skincreator.repository.OfflineSkinCache;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.jetbrains.annotations.Nullable;

/**
 * The vanilla skins of the players online, in memory, and of every player seen, in their own
 * offline cache: the cached one stands in when a lookup finds none.
 */
public class VanillaSkins {

    private final OfflineSkinCache cache;
    private final Map<UUID, SkinProperty> skins = new ConcurrentHashMap<>();

    public VanillaSkins(OfflineSkinCache cache) {
        this.cache = cache;
    }

    public void start() {
        cache.start();
    }

    public void shutdown() {
        cache.shutdown();
    }

    @Nullable
    public SkinProperty get(UUID player) {
        return skins.get(player);
    }

    /** Remembers the vanilla skin of an online player. */
    public void put(UUID player, SkinProperty skin) {
        skins.put(player, skin);
        cache.store(player, null, skin.getName(), skin);
    }

    /**
     * The known vanilla skin, else the lookup's result (blocking: call it off the main thread),
     * else the last one cached. A found skin is kept while {@code online} says the player is
     * still here.
     */
    @Nullable
    public SkinProperty resolve(UUID player, Supplier<SkinProperty> lookup, BooleanSupplier online) {
        SkinProperty known = skins.get(player);
        if (known != null) {
            return known;
        }
        SkinProperty found = lookup.get();
        if (found != null) {
            cache.store(player, null, found.getName(), found);
        } else {
            CachedSkinTexture cached = cache.read(player);
            found = cached == null ? null : cached.toSkinProperty();
        }
        if (found != null && online.getAsBoolean()) {
            skins.put(player, found);
        }
        return found;
    }

    /** Forgets the skin of a player who left; the cached file stays. */
    public void remove(UUID player) {
        skins.remove(player);
        cache.unload(player);
    }
}
