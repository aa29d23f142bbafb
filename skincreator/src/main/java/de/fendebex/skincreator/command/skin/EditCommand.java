/*
 * Sends the skin configure link. With a name, it goes to that online player, provided the sender
 * holds the other-player permission, and the sender gets a confirmation. Without a name, it goes
 * to the sending player; console senders are refused.
 */
package de.fendebex.skincreator.command.skin;

import de.fendebex.skincreator.library.bukkit.MessageManager;
import de.fendebex.skincreator.library.bukkit.command.BukkitCommand;
import de.fendebex.skincreator.library.shared.CommandAction;
import de.fendebex.skincreator.services.SkinService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class EditCommand extends BukkitCommand {
    private final SkinService skinService;
    private final MessageManager messages;

    public EditCommand(SkinService skinService, MessageManager messages) {
        super(CommandAction.EDIT);
        this.skinService = skinService;
        this.messages = messages;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (args.length > 1) {
            // The permission node comes from the messages under
            // Permission_Command_Skin_Edit_Other; without it the sender gets No_Permission and no
            // link is sent.
            if (!sender.hasPermission(messages.getMessage("Permission_Command_Skin_Edit_Other"))) {
                sender.sendMessage(messages.getMessage("No_Permission"));
                return true;
            }

            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(messages.getMessage("Player_Not_Online", "player", args[1]));
                return true;
            }

            skinService.sendConfigureLink(target);
            // The link goes to the target, and the sender only receives the confirmation naming
            // them.
            sender.sendMessage(messages.getMessage("Skin_Edit_Other_Success", "player", target.getName()));
        } else if (sender instanceof Player) {
            skinService.sendConfigureLink((Player) sender);
        } else {
            sender.sendMessage(messages.getMessage("Only_For_Player"));
        }
        return true;
    }
}
