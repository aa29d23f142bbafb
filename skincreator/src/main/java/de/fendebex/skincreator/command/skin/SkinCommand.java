/*
 * Prints the help. execute sends each line that helpLines builds: first Help_Header, then one line
 * for each sub command the sender may see. It also adds an _Other variant where the sender holds
 * that command's other-player permission.
 */
package de.fendebex.skincreator.command.skin;

import de.fendebex.skincreator.library.bukkit.MessageManager;
import de.fendebex.skincreator.library.bukkit.command.BukkitCommand;
import de.fendebex.skincreator.library.shared.CommandAction;
import de.fendebex.skincreator.library.shared.command.BaseCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;

public class SkinCommand extends BukkitCommand {
    private final MessageManager messages;

    public SkinCommand(MessageManager messages) {
        super(CommandAction.SKINCREATOR);
        this.messages = messages;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        for (String line : helpLines(sender)) {
            sender.sendMessage(line);
        }
        return true;
    }

    /** The help lines the given {@link CommandSender} is allowed to see. */
    List<String> helpLines(CommandSender sender) {
        List<String> lines = new ArrayList<>();
        lines.add(messages.getMessage("Help_Header"));

        // Lines follow the order that getSubCommands returns, and a command with a null permission
        // is shown to everyone.
        for (BaseCommand command : getSubCommands()) {
            String baseKey = command.getHelpKey();
            // Commands without a help key are not listed.
            if (baseKey == null || !isVisibleTo(sender, command.getPermission())) {
                continue;
            }

            lines.add(messages.getMessage(baseKey));
            String otherPermission = command.getOtherPermission();
            // The extra key is the base key with _Other appended, so a help key X becomes X_Other.
            // A sender without the base permission never reaches this check.
            if (otherPermission != null && sender.hasPermission(otherPermission)) {
                lines.add(messages.getMessage(baseKey + "_Other"));
            }
        }

        return lines;
    }

    private static boolean isVisibleTo(CommandSender sender, String permission) {
        return permission == null || sender.hasPermission(permission);
    }
}
