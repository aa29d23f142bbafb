package de.fendebex.skincreator.library.shared;

import java.io.File;
import java.io.InputStream;

/**
 * The plugin as platform-neutral code sees it: its bundled resources, its data folder and its name.
 */
public interface SharedPlugin {

    InputStream getSharedResource(String path);

    File getSharedDataFolder();

    String getDescriptionName();

    PluginType getType();
}
