/*
 * Routes execution and tab completion for commands declared in plugin.yml through a tree of
 * BukkitCommand nodes. register binds a root command to this executor. registerSubCommand attaches
 * children only under a parent already reachable from a registered root. Both onCommand and
 * onTabComplete resolve the deepest matching node with findCommand, which walks the arguments down
 * the tree and applies permission checks. Execution then falls back to shallower commands while a
 * command's execute returns false.
 */
package de.fendebex.skincreator.library.bukkit.command;

import de.fendebex.skincreator.library.bukkit.BukkitPlugin;
import de.fendebex.skincreator.library.bukkit.MessageManager;
import de.fendebex.skincreator.library.shared.CommandAction;
import de.fendebex.skincreator.library.shared.command.BaseCommand;
import de.fendebex.skincreator.library.shared.command.CommandManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class BukkitCommandManager extends CommandManager<BukkitCommand> implements CommandExecutor, TabCompleter {

    /**
     * Holds root commands only; subcommands live inside their parent nodes.
     */
    private final List<BukkitCommand> commands = new ArrayList<>();

    public BukkitCommandManager(BukkitPlugin plugin, MessageManager messageManager) {
        super(plugin, messageManager);
    }

    @Override
    public BukkitPlugin getPlugin() {
        return (BukkitPlugin) super.getPlugin();
    }

    @Override
    public MessageManager getMessageManager() {
        return (MessageManager) super.getMessageManager();
    }

    /**
     * Registers the specified command.
     *
     * @param command The command to be registered.
     */
    public void register(BukkitCommand command) {
        String name = command.getAction().getLabel();
        // getCommand returns null for any name not declared in plugin.yml, which is why the
        // registration fails here.
        PluginCommand pluginCommand = getPlugin().getCommand(name);

        if (pluginCommand == null) {
            throw new IllegalArgumentException("Unable to register command '" + name + "'!. Make sure it's present in your plugin.yml!");
        }

        // The same manager instance serves as executor and completer for every root command, and
        // it dispatches by command name.
        pluginCommand.setExecutor(this);
        pluginCommand.setTabCompleter(this);
        commands.add(command);
    }

    /**
     * Adds a sub command to a parent command.
     *
     * @param command The parent command.
     * @param sub The sub command.
     */
    public void registerSubCommand(BukkitCommand command, BukkitCommand sub) {
        if (!commands.contains(command)) {
            // Searches one tree level at a time for the parent. For example, with root A, child B
            // and grandchild C, asking for C checks [B] first and then [C]. The search stops once
            // a level repeats the previous one, for example when both are empty.
            List<BukkitCommand> parents = commands.stream().map(BaseCommand::getSubCommands).flatMap(Collection::stream).collect(Collectors.toList());

            while (!parents.contains(command)) {
                List<BukkitCommand> parentsList = parents.stream().map(BaseCommand::getSubCommands).flatMap(Collection::stream).collect(Collectors.toList());

                if (parents.equals(parentsList)) {
                    break;
                }

                parents = parentsList;
            }

            if (!parents.contains(command)) {
                throw new IllegalArgumentException("The BaseCommand '" + command.getAction().name() + "' for the SubCommand '" + sub.getAction().name() + "' must be registered!");
            }
        }

        command.addSubCommand(sub);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        String name = cmd.getName();

        BukkitCommand command = this.findCommand(sender, name, args, false);

        // When execute returns false, the search is repeated with the level limited to one less
        // than the current command's level, moving to a shallower command. It stops when the same
        // command comes back or the sender type is rejected.
        while (command != null && this.checkSenderType(command, sender)) {
            if (!command.execute(sender, args)) {
                BukkitCommand next = this.findCommand(sender, name, args, false, Math.max(0, command.getLevel() - 1));

                if (next == command) {
                    break;
                } else {
                    command = next;
                }
            } else {
                break;
            }
        }

        // Returns true on every path, so Bukkit never prints the plugin.yml usage text.
        return true;
    }

    /**
     * PlayerCommand and ConsoleCommand act as marker types. Failing either check sends the
     * matching message and stops execution.
     */
    private boolean checkSenderType(BukkitCommand command, CommandSender sender) {
        if (command instanceof PlayerCommand && !(sender instanceof Player)) {
            sender.sendMessage(this.getMessageManager().getMessage("Only_For_Player"));
            return false;
        }

        if (command instanceof ConsoleCommand && !(sender instanceof ConsoleCommandSender)) {
            sender.sendMessage(this.getMessageManager().getMessage("Only_For_Console"));
            return false;
        }

        return true;
    }

    @Override
    public @Nullable List<String> onTabComplete(CommandSender sender, Command cmd, String label, String[] args) {
        String name = cmd.getName();
        BaseCommand<?> command = this.findCommand(sender, name, args, true);

        if (command != null) {
            // completeAt counts the arguments typed beyond the matched command's depth. With args
            // ["a", "b"] and a command at level 1, it is 1. It drops to 0 when the last word is
            // not yet an exact suggestion, because that word is still being completed.
            int completeAt = args.length - command.getLevel();

            if (args.length > 0 && !this.matchesSuggestion(args[(args.length - 1)], command, completeAt)) {
                completeAt--;
            }

            // Clamps completeAt to 0 so a negative index never reaches getSuggestions.
            List<String> suggest = this.getArgumentSuggestions(sender, command, Integer.max(0, completeAt));
            // Subcommand names are the lowercased action enum names. Permission is checked
            // silently, so tab completion sends no "No_Permission" message.
            List<String> sub = command.getSubCommands().stream().filter(cmd2 -> this.hasAccess(cmd2, sender, false))
                    .map(BaseCommand::getAction).map(Enum::name)
                    .map(String::toLowerCase).collect(Collectors.toList());

            if (suggest != null) {
                sub.addAll(suggest);
            }

            return sub;
        }

        return Collections.emptyList();
    }

    @Nullable
    private List<String> getArgumentSuggestions(CommandSender sender, BaseCommand<?> command, int completeAt) {
        // Without the suggestion permission, argument suggestions are withheld and only subcommand
        // names are offered.
        String permission = command.getSuggestionPermission();
        if (permission != null && !sender.hasPermission(permission)) {
            return null;
        }

        return command.getSuggestions(completeAt);
    }

    private boolean matchesSuggestion(String arg, BaseCommand<?> command, int completeAt) {
        // An empty last argument, such as after a trailing space, never counts as a finished word.
        if (arg.isEmpty()) {
            return false;
        }

        List<String> suggestion = command.getSuggestions(completeAt);
        List<String> sub = command.getSubCommands().stream().map(BaseCommand::getAction).map(Enum::name).map(String::toLowerCase)
                .collect(Collectors.toList());

        if (suggestion != null) {
            sub.addAll(suggestion);
        }

        return sub.contains(arg);
    }

    @Nullable
    private BukkitCommand findCommand(CommandSender sender, String label, String[] args, boolean tabComplete) {
        return this.findCommand(sender, label, args, tabComplete, null);
    }

    @Nullable
    private BukkitCommand findCommand(CommandSender sender, String label, String[] args, boolean tabComplete, Integer maxLevelSearch) {
        // For each argument, the method checks the current node's children and descends on a
        // match. An argument that matches nothing is skipped, so in "skin foo set" the word "set"
        // is still compared against the children of "skin". If several children match, the last
        // one checked wins.
        int index = 0;

        for (BukkitCommand command : this.commands) {
            if (this.matchesCommand(command, sender, label, tabComplete, maxLevelSearch)) {
                BukkitCommand last = command;

                while (args.length > index) {
                    for (BukkitCommand sub : last.getBukkitSubCommands()) {
                        if (this.matchesCommand(sub, sender, args[index], tabComplete, maxLevelSearch)) {
                            last = sub;
                        }
                    }

                    index++;
                }

                return last;
            }
        }

        return null;
    }

    private boolean matchesCommand(BaseCommand<?> command, CommandSender sender, String label, boolean tabComplete, Integer maxLevelSearch) {
        // maxLevelSearch null means no depth limit. The no-permission message is sent only when
        // executing, never while tab completing.
        return (maxLevelSearch == null || command.getLevel() <= maxLevelSearch)
                && CommandAction.fromLabel(this.stripPluginPrefix(label)) == command.getAction() && this.hasAccess(command, sender, !tabComplete);
    }

    private String stripPluginPrefix(String label) {
        if (label.contains(":")) {
            // Strips the namespace only when it equals this plugin's name, ignoring case, so
            // "skincreator:skin" becomes "skin". The -1 limit keeps an empty part, so
            // "skincreator:" yields "".
            String[] parts = label.split(":", -1);
            if (parts[0].equalsIgnoreCase(this.getPlugin().getName())) {
                return parts[1];
            }
        }

        return label;
    }

    public boolean hasAccess(BaseCommand<?> command, CommandSender sender, boolean sendMessage) {
        // A command with no permission is open to every sender.
        if (command.getPermission() != null) {
            boolean permission = sender.hasPermission(command.getPermission());

            if (!permission && sendMessage) {
                sender.sendMessage(this.getMessageManager().getMessage("No_Permission"));
            }

            return permission;
        }

        return true;
    }

}
