// Stand-in of the Paper server: the loader of jar plug-ins (the stand-in server loads them itself).
package org.bukkit.plugin.java;

public final class JavaPluginLoader {
}
