/*
 * Handles the choose subcommand. Given a player name, it checks a permission, opens the skin
 * inventory for that online player and confirms to the sender. Without a name, it opens the
 * inventory for the sender, who must be a player.
 */
package de.fendebex.skincreator.command.skin;

import de.fendebex.skincreator.library.bukkit.MessageManager;
import de.fendebex.skincreator.library.bukkit.command.BukkitCommand;
import de.fendebex.skincreator.library.shared.CommandAction;
import de.fendebex.skincreator.services.SkinService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ChooseCommand extends BukkitCommand {
    private final SkinService skinService;
    private final MessageManager messages;

    public ChooseCommand(SkinService skinService, MessageManager messages) {
        super(CommandAction.CHOOSE);
        this.skinService = skinService;
        this.messages = messages;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (args.length > 1) {
            // The permission node is itself read from the messages under
            // Permission_Command_Skin_Choose_Other, and it gates only the other-player form.
            if (!sender.hasPermission(messages.getMessage("Permission_Command_Skin_Choose_Other"))) {
                sender.sendMessage(messages.getMessage("No_Permission"));
                return true;
            }

            // Only args[1] is used as the target name and further arguments are ignored. An
            // offline or unknown name gets Player_Not_Online.
            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(messages.getMessage("Player_Not_Online", "player", args[1]));
                return true;
            }

            skinService.openSkinInventory(target);
            sender.sendMessage(messages.getMessage("Skin_Choose_Other_Success", "player", target.getName()));
        } else if (sender instanceof Player) {
            skinService.openSkinInventory((Player) sender);
        } else {
            sender.sendMessage(messages.getMessage("Only_For_Player"));
        }
        return true;
    }
}
