// Stand-in of the Paper server: whoever runs a command.
package org.bukkit.command;

public interface CommandSender {

    String getName();

    void sendMessage(String message);

    boolean isOp();

    boolean hasPermission(String permission);

    boolean isPermissionSet(String permission);
}
