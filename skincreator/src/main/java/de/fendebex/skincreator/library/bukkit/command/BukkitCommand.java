package de.fendebex.skincreator.library.bukkit.command;

import de.fendebex.skincreator.library.shared.CommandAction;
import de.fendebex.skincreator.library.shared.command.BaseCommand;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A command on Bukkit. args holds every argument after the top-level label, the sub command's
 * label included.
 */
public abstract class BukkitCommand extends BaseCommand<BukkitCommand> {

    protected BukkitCommand(CommandAction action) {
        super(action);
    }

    public List<BukkitCommand> getBukkitSubCommands() {
        return getSubCommands();
    }

    /**
     * @return false to let the command one level higher handle the call
     */
    public abstract boolean execute(CommandSender sender, String[] args);
}
