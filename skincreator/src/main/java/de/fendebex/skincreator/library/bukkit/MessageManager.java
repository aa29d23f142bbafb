/*
 * Loads chat messages from the "Messages" section of YAML files into the shared message store. It
 * formats them by substituting %name% placeholders, inserting the prefix and translating '&' color
 * codes. The two-file constructor loads the specific file before the general one, then builds the
 * prefix from the loaded "Prefix" message. Both constructors probe PlaceholderAPI once and record
 * whether it is available.
 */
package de.fendebex.skincreator.library.bukkit;

import de.fendebex.skincreator.library.shared.AbstractMessageManager;

import java.util.List;
import java.util.Set;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.ChatColor;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.jetbrains.annotations.Nullable;

public class MessageManager implements AbstractMessageManager {

    /**
     * Stays null for the no-argument constructor; getPrefix turns that into "".
     */
    @Nullable final String prefix;
    final boolean placeholdersEnabled;

    public MessageManager() {
        this.prefix = null;
        boolean enabled;

        try {
            // This call only probes whether PlaceholderAPI can be reached. If the plugin is
            // absent, the class fails to load with an Error, which is caught here and leaves
            // placeholders disabled.
            PlaceholderAPI.setPlaceholders(null, "");
            enabled = true;
        } catch (Exception | Error ignored) {
            enabled = false;
        }

        this.placeholdersEnabled = enabled;
    }

    public MessageManager(FileConfiguration messages, FileConfiguration specificMessages) {
        if (specificMessages != null) {
            loadMessages(specificMessages);
        }

        loadMessages(messages);

        this.prefix = ChatColor.translateAlternateColorCodes('&', getMessage("Prefix"));

        boolean enabled;

        try {
            PlaceholderAPI.setPlaceholders(null, "");
            enabled = true;
        } catch (Exception | Error ignored) {
            enabled = false;
        }

        this.placeholdersEnabled = enabled;
    }

    private void loadMessages(FileConfiguration config) {
        ConfigurationSection section = config.getConfigurationSection("Messages");
        if (section != null) {
            for (String key : section.getKeys(false)) {
                Object value = section.get(key);
                // List values are stored as multi-line messages. Any other non-null scalar is
                // converted with toString, so a number 5 becomes "5".
                if (value instanceof List) {
                    this.setMessages(key, section.getStringList(key));
                } else if (value != null) {
                    this.setMessage(key, value.toString());
                }
            }
        }
    }

    /**
     * Formats the given message.
     *
     * @param message The message to be formatted.
     * @param replace -> The placeholders to be replaced.
     * @return The formatted message.
     */
    @Override
    public String formatMessage(String message, Object... replace) {
        if (replace != null) {
            // Reads replace as name/value pairs and ignores an odd trailing element. For example,
            // ("player", "Steve", "x") replaces only %player%. A null name skips its pair, and a
            // null value becomes "".
            for (int i = 0; i < (replace.length - 1); i += 2) {
                if (replace[i] != null) {
                    message = message.replace("%" + replace[i] + "%", replace[i + 1] == null ? "" : replace[i + 1].toString());
                }
            }
        }

        // %prefix% is substituted after the caller's placeholders. Then a literal backslash-n from
        // YAML becomes a real newline, and color codes are translated last.
        return ChatColor.translateAlternateColorCodes('&', (message.replace("%prefix%", this.getPrefix())).replace("\\n", "\n"));
    }

    public String getPrefix() {
        return this.prefix == null ? "" : this.prefix;
    }

}
