/*
 * Each player maps to one list of skins, kept in the order they were added. putAll splits its
 * input by player and hands each group to replaceSkins. clearApplied and markApplied change the
 * stored skins in place rather than copies.
 */
package de.fendebex.skincreator.repository;

import de.fendebex.skincreator.entities.Skin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Holds the skins in memory. The WebSocket thread and the main thread both use it, so every
 * method locks the repository; skins go in and come out as copies, so no caller shares a skin
 * with another.
 */
public class CachedSkinRepository implements ISkinRepository {

    private final Map<UUID, List<Skin>> skins = new HashMap<>();

    @Override
    public synchronized List<Skin> getSkins(UUID player) {
        List<Skin> copies = new ArrayList<>();
        for (Skin skin : skins.getOrDefault(player, List.of())) {
            copies.add(skin.copy());
        }
        return copies;
    }

    @Override
    public synchronized void save(Skin skin) {
        // Skins are matched by id through Objects.equals. A match is replaced at its position, so
        // the list order is kept, and an unmatched skin is appended at the end.
        List<Skin> playerSkins = skins.computeIfAbsent(skin.getPlayerUUID(), uuid -> new ArrayList<>());
        for (int i = 0; i < playerSkins.size(); i++) {
            if (Objects.equals(playerSkins.get(i).getUuid(), skin.getUuid())) {
                playerSkins.set(i, skin.copy());
                return;
            }
        }
        playerSkins.add(skin.copy());
    }

    @Override
    public synchronized void putAll(Collection<Skin> newSkins) {
        // Grouping first gives a player who appears several times all of those skins at once,
        // while players absent from the collection keep theirs. The nested replaceSkins calls
        // re-enter the lock this thread already holds.
        Map<UUID, List<Skin>> byPlayer = new LinkedHashMap<>();
        for (Skin skin : newSkins) {
            byPlayer.computeIfAbsent(skin.getPlayerUUID(), uuid -> new ArrayList<>()).add(skin);
        }
        byPlayer.forEach(this::replaceSkins);
    }

    @Override
    public synchronized void replaceSkins(UUID player, Collection<Skin> newSkins) {
        List<Skin> copies = new ArrayList<>();
        for (Skin skin : newSkins) {
            copies.add(skin.copy());
        }
        skins.put(player, copies);
    }

    @Override
    public synchronized Optional<Skin> remove(UUID player, UUID skinId) {
        List<Skin> playerSkins = skins.get(player);
        if (playerSkins != null) {
            for (int i = 0; i < playerSkins.size(); i++) {
                if (Objects.equals(playerSkins.get(i).getUuid(), skinId)) {
                    // Only the first skin with that id is removed, and the stored object itself is
                    // returned, since it is no longer held in the map.
                    return Optional.of(playerSkins.remove(i));
                }
            }
        }
        return Optional.empty();
    }

    @Override
    public synchronized void clearSkins(UUID player) {
        skins.remove(player);
    }

    @Override
    public synchronized void clearApplied(UUID player) {
        for (Skin skin : skins.getOrDefault(player, List.of())) {
            skin.setApplied(false);
        }
    }

    @Override
    public synchronized void markApplied(UUID player, UUID skinId) {
        // An id the player lacks leaves every skin unapplied, and an unknown player is a no-op.
        // Example: with skins A and B and B applied, markApplied(A) marks A applied and B not.
        for (Skin skin : skins.getOrDefault(player, List.of())) {
            skin.setApplied(Objects.equals(skin.getUuid(), skinId));
        }
    }
}
