// Stand-in of SkinsRestorer's API: hands out the API once SkinsRestorer is enabled.
package net.skinsrestorer.api;

public final class SkinsRestorerProvider {

    private static SkinsRestorer api;

    private SkinsRestorerProvider() {
    }

    public static SkinsRestorer get() {
        if (api == null) {
            throw new IllegalStateException("SkinsRestorer API is not initialized yet!");
        }
        return api;
    }

    /** Called by the plug-in when it is enabled (with its API) and disabled (with null). */
    public static void setApi(SkinsRestorer api) {
        SkinsRestorerProvider.api = api;
    }
}
