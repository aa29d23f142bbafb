package de.fendebex.skincreator.library.bukkit.command;

import de.fendebex.skincreator.library.shared.CommandAction;

/**
 * A command only the console may run.
 */
public abstract class ConsoleCommand extends BukkitCommand {

    protected ConsoleCommand(CommandAction action) {
        super(action);
    }
}
