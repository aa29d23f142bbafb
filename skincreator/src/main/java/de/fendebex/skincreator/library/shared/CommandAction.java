package de.fendebex.skincreator.library.shared;

import java.util.Locale;

import org.jetbrains.annotations.Nullable;

/**
 * The commands of the plugin. The top-level command's label is the command declared in plugin.yml;
 * a sub command's label is its name in lower case, as the tab completion offers it.
 */
public enum CommandAction {
    SKINCREATOR("skincreator"),
    EDIT,
    CHOOSE,
    ROLLBACK,
    DEFAULT_SKIN,
    APPLYCONFIG;

    private final String label;

    CommandAction() {
        this.label = name().toLowerCase(Locale.ROOT);
    }

    CommandAction(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    /** The action with that label, ignoring case, or null. */
    @Nullable
    public static CommandAction fromLabel(String label) {
        for (CommandAction action : values()) {
            if (action.label.equalsIgnoreCase(label)) {
                return action;
            }
        }
        return null;
    }
}
