/*
 * Selects the default skin for a player. The other-player form checks a permission taken from the
 * messages, looks up the online target and reports the SkinService result to the sender. The self
 * form applies to the sending player and sends no reply from here.
 */
package de.fendebex.skincreator.command.skin;

import de.fendebex.skincreator.library.bukkit.MessageManager;
import de.fendebex.skincreator.library.bukkit.command.BukkitCommand;
import de.fendebex.skincreator.library.shared.CommandAction;
import de.fendebex.skincreator.services.SkinService;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class DefaultSkinCommand extends BukkitCommand {
    private final SkinService skinService;
    private final MessageManager messages;

    public DefaultSkinCommand(SkinService skinService, MessageManager messages) {
        super(CommandAction.DEFAULT_SKIN);
        this.skinService = skinService;
        this.messages = messages;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        if (args.length > 1) {
            if (!sender.hasPermission(messages.getMessage("Permission_Command_Skin_Default_Other"))) {
                sender.sendMessage(messages.getMessage("No_Permission"));
                return true;
            }

            Player target = Bukkit.getPlayer(args[1]);
            if (target == null) {
                sender.sendMessage(messages.getMessage("Player_Not_Online", "player", args[1]));
                return true;
            }

            // The result picks the reply: NO_DEFAULT_SKIN gives Default_Skin_Not_Configured,
            // CUSTOM_SKIN_SELECTED gives Skin_Default_Other_Custom_Skin_Selected, and any other
            // value falls to Skin_Default_Other_Success.
            SkinService.DefaultSkinResult result = skinService.selectDefaultSkin(target);
            String key = result == SkinService.DefaultSkinResult.NO_DEFAULT_SKIN
                ? "Default_Skin_Not_Configured"
                : result == SkinService.DefaultSkinResult.CUSTOM_SKIN_SELECTED
                    ? "Skin_Default_Other_Custom_Skin_Selected"
                    : "Skin_Default_Other_Success";
            sender.sendMessage(messages.getMessage(key, "player", target.getName()));
        } else if (sender instanceof Player) {
            // The result is not read on this path, so this command itself sends the player no
            // reply.
            skinService.selectDefaultSkin((Player) sender);
        } else {
            sender.sendMessage(messages.getMessage("Only_For_Player"));
        }
        return true;
    }
}
