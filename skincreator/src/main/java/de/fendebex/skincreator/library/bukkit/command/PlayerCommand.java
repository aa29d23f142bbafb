package de.fendebex.skincreator.library.bukkit.command;

import de.fendebex.skincreator.library.shared.CommandAction;

/**
 * A command only players may run.
 */
public abstract class PlayerCommand extends BukkitCommand {

    protected PlayerCommand(CommandAction action) {
        super(action);
    }
}
