// Stand-in of SkinsRestorer's API: puts skin textures on a player of the platform.
package net.skinsrestorer.api.property;

public interface SkinApplier<P> {

    void applySkin(P player, SkinProperty property);
}
