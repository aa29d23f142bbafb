package de.fendebex.skincreator.library.shared.command;

import de.fendebex.skincreator.library.shared.AbstractMessageManager;
import de.fendebex.skincreator.library.shared.SharedPlugin;

/**
 * Base of the platform command managers: holds the plugin and the messages they answer with.
 */
public abstract class CommandManager<T extends BaseCommand<T>> {

    private final SharedPlugin plugin;
    private final AbstractMessageManager messageManager;

    protected CommandManager(SharedPlugin plugin, AbstractMessageManager messageManager) {
        this.plugin = plugin;
        this.messageManager = messageManager;
    }

    public SharedPlugin getPlugin() {
        return plugin;
    }

    public AbstractMessageManager getMessageManager() {
        return messageManager;
    }
}
