package de.fendebex.skincreator.library.shared.command;

import de.fendebex.skincreator.library.shared.CommandAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import lombok.Getter;
import lombok.Setter;

import org.jetbrains.annotations.Nullable;

/**
 * A command with its sub commands. The top-level command has level 0, each sub command one more
 * than its parent.
 *
 * @param <T> the platform's command type, so sub commands keep that type
 */
@Getter
@Setter
public abstract class BaseCommand<T extends BaseCommand<T>> {

    private final CommandAction action;
    private final List<T> subCommands = new ArrayList<>();
    private int level;
    /** Null means everyone may use the command. */
    @Nullable
    private String permission;
    /** Needed to run the command for another player. */
    @Nullable
    private String otherPermission;
    /** Needed to get argument suggestions; null means everyone gets them. */
    @Nullable
    private String suggestionPermission;
    /** The message key of the help line; commands without one are not listed. */
    @Nullable
    private String helpKey;
    /** One supplier per argument position. */
    private List<Supplier<List<String>>> tabCompletions = Collections.emptyList();

    protected BaseCommand(CommandAction action) {
        this.action = action;
    }

    public void addSubCommand(T command) {
        command.setLevel(level + 1);
        subCommands.add(command);
    }

    /** The suggestions for the argument at that position, or null if it has none. */
    @Nullable
    public List<String> getSuggestions(int position) {
        return position < tabCompletions.size() ? new ArrayList<>(tabCompletions.get(position).get()) : null;
    }
}
