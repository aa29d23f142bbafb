/*
 * Clears a player's skins. The named form needs the other-player permission and an online target,
 * and the bare form needs a player sender. Both are blocked while SkinService reports reset as
 * disabled.
 */
package de.fendebex.skincreator.command.skin;

import de.fendebex.skincreator.library.bukkit.MessageManager;
import de.fendebex.skincreator.library.bukkit.command.BukkitCommand;
import de.fendebex.skincreator.library.shared.CommandAction;
import de.fendebex.skincreator.services.SkinService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ResetCommand extends BukkitCommand {

    private final SkinService skinService;
    private final MessageManager messages;

    public ResetCommand(SkinService skinService, MessageManager messages) {
        super(CommandAction.ROLLBACK);
        this.skinService = skinService;
        this.messages = messages;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (args.length > 1) {
            if (!sender.hasPermission(messages.getMessage("Permission_Command_Skin_Reset_Other"))) {
                sender.sendMessage(messages.getMessage("No_Permission"));
                return true;
            }

            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(messages.getMessage("Player_Not_Online", "player", args[1]));
                return true;
            }

            // The disabled check runs only after the permission check and the target lookup, so a
            // missing permission or an offline player is reported ahead of Reset_Disabled.
            if (skinService.isResetDisabled()) {
                sender.sendMessage(messages.getMessage("Reset_Disabled"));
                return true;
            }

            skinService.clearSkins(target);
            sender.sendMessage(messages.getMessage("Skin_Reset_Other_Success", "player", target.getName()));
        } else if (sender instanceof Player) {
            // The self path repeats the same disabled check, and a player who resets themselves
            // gets no success message from this command.
            if (skinService.isResetDisabled()) {
                sender.sendMessage(messages.getMessage("Reset_Disabled"));
                return true;
            }

            skinService.clearSkins((Player) sender);
        } else {
            sender.sendMessage(messages.getMessage("Only_For_Player"));
        }
        return true;
    }
}
