package de.fendebex.skincreator.services;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;

/**
 * The SkinCreator permission nodes a player holds; they are sent with the player's token request.
 */
public class PermissionService {

    /** The nodes of the sub commands, as plugin.yml and the message files name them. */
    private static final List<String> nodes = List.of(
            "skincreator.command.edit", "skincreator.command.edit.other",
            "skincreator.command.choose", "skincreator.command.choose.other",
            "skincreator.command.reset", "skincreator.command.reset.other",
            "skincreator.command.default", "skincreator.command.default.other",
            "skincreator.command.applyconfig");

    public List<String> getPermissions(Player player) {
        return nodes.stream().filter(player::hasPermission).collect(Collectors.toList());
    }
}
