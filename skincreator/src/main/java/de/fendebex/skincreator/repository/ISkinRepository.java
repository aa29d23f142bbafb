package de.fendebex.skincreator.repository;

import de.fendebex.skincreator.entities.Skin;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

/**
 * The skins of the players on this server, by player.
 */
public interface ISkinRepository {

    /** The player's skins in their order; empty when none are known. */
    List<Skin> getSkins(UUID player);

    /** Adds the skin, or replaces the player's skin with the same id. */
    void save(Skin skin);

    /** Each player named in the skins gets these skins in place of the ones held. */
    void putAll(Collection<Skin> skins);

    /** The player's skins become exactly these. */
    void replaceSkins(UUID player, Collection<Skin> skins);

    /** @return the removed skin, if the player had it */
    Optional<Skin> remove(UUID player, UUID skinId);

    /** Drops all skins of the player. */
    void clearSkins(UUID player);

    /** Marks none of the player's skins as applied. */
    void clearApplied(UUID player);

    /** Marks this skin as the player's applied one and the others as not applied. */
    void markApplied(UUID player, UUID skinId);
}
