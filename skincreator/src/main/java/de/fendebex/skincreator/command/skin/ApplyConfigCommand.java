/*
 * Applies a dashboard setup code. execute checks the arguments, the code format and the backend
 * URL on the calling thread, then claims the shared applyInProgress flag so only one apply runs at
 * a time. The rest runs as a chain of scheduled steps: fetchAndSaveConfig registers the code
 * through runAsync and writes the returned credentials to config.yml, reloadAndConnect reloads the
 * config and reconnects through runSync, and awaitConnection polls the new service through
 * runAsync. Each step either schedules the next one or clears the flag itself, so the step that
 * ends the chain is the one that releases it.
 */
package de.fendebex.skincreator.command.skin;

import de.fendebex.skincreator.library.bukkit.BukkitPlugin;
import de.fendebex.skincreator.library.bukkit.MessageManager;
import de.fendebex.skincreator.library.bukkit.command.BukkitCommand;
import de.fendebex.skincreator.library.shared.CommandAction;
import de.fendebex.skincreator.services.BackendWebSocketService;
import de.fendebex.skincreator.services.PluginSetupClient;
import de.fendebex.skincreator.services.SkinService;
import de.fendebex.skincreator.util.ConfigCredentialsWriter;
import de.fendebex.skincreator.util.ConfigValidator;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class ApplyConfigCommand extends BukkitCommand {
    // How long to wait for the WebSocket connection after the config was applied.
    static final long TIMEOUT_MILLIS = TimeUnit.SECONDS.toMillis(30);

    private final BukkitPlugin plugin;
    private final SkinService skinService;
    private final MessageManager messages;
    /**
     * Shared across threads: execute claims it with compareAndSet and the step that ends the apply
     * clears it. The atomic check-and-set stops two concurrent commands from both starting.
     */
    private final AtomicBoolean applyInProgress = new AtomicBoolean();

    public ApplyConfigCommand(BukkitPlugin plugin, SkinService skinService, MessageManager messages) {
        super(CommandAction.APPLYCONFIG);
        this.plugin = plugin;
        this.skinService = skinService;
        this.messages = messages;
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // Exactly two arguments are accepted and only args[1], the setup code, is read, so a
        // missing code or extra words both get the usage message.
        if (args.length != 2) {
            sender.sendMessage(messages.getMessage("Apply_Config_Usage"));
            return true;
        }

        // Surrounding whitespace is trimmed before the format check, so a pasted code with
        // trailing spaces still passes.
        String setupCode = args[1].trim();
        if (!ConfigValidator.isValidSetupCode(setupCode)) {
            sender.sendMessage(messages.getMessage("Apply_Config_Invalid_Code_Format"));
            return true;
        }

        String backendUrl;
        // The URL is resolved before the busy flag is claimed, so this failure path has nothing to
        // release. The detail goes only to the log; the sender gets the generic failure text.
        try {
            backendUrl = skinService.getBackendBaseUrl();
        } catch (IllegalArgumentException e) {
            plugin.getLogger().severe("Backend_Url in config.yml is not a valid WebSocket URL: " + e.getMessage());
            sender.sendMessage(messages.getMessage("Apply_Config_Failed"));
            return true;
        }

        // If another apply still holds the flag, this one is refused rather than queued.
        if (!applyInProgress.compareAndSet(false, true)) {
            sender.sendMessage(messages.getMessage("Apply_Config_In_Progress"));
            return true;
        }
        plugin.getLogger().info(sender.getName() + " is applying a setup code from the dashboard.");
        sender.sendMessage(messages.getMessage("Apply_Config_Fetching"));

        // The target file is config.yml in the plugin data folder, resolved here before the work
        // leaves the command thread.
        File configFile = new File(plugin.getDataFolder(), "config.yml");
        plugin.runAsync(() -> fetchAndSaveConfig(sender, backendUrl, setupCode, configFile));
        return true;
    }

    private void fetchAndSaveConfig(CommandSender sender, String backendUrl, String setupCode, File configFile) {
        boolean savedCredentials = false;
        try {
            PluginSetupClient.Result result = PluginSetupClient.register(backendUrl, setupCode);
            PluginSetupClient.Credentials credentials = result.getCredentials();
            // A SUCCESS outcome with null credentials still counts as a failure; outcomeMessageKey
            // then maps SUCCESS through its default branch to Apply_Config_Failed.
            if (result.getOutcome() != PluginSetupClient.Outcome.SUCCESS || credentials == null) {
                plugin.getLogger().warning("Unable to apply the setup code: " + result.getMessage());
                sendMessageLater(sender, outcomeMessageKey(result.getOutcome()));
                return;
            }

            // If writing fails, the reload is never scheduled, the sender gets the write failure
            // message, and the finally block frees the flag.
            try {
                ConfigCredentialsWriter.write(configFile, credentials.toMap());
            } catch (IOException e) {
                plugin.getLogger().log(Level.SEVERE, "Unable to write " + configFile.getPath(), e);
                sendMessageLater(sender, "Apply_Config_Write_Failed");
                return;
            }
            // Only the server and licence ids go into the log; the secret value itself is left out
            // of the message.
            plugin.getLogger()
                .info(
                    "Saved Server_Id " + credentials.getServerId() + ", Licence_Id " + credentials.getLicenceId()
                        + " and the server secret to config.yml."
                );
            savedCredentials = true;
            plugin.runSync(() -> reloadAndConnect(sender));
        } finally {
            // Once reloadAndConnect is scheduled, it owns clearing the
            // busy flag; until then every path must release it.
            if (!savedCredentials) {
                applyInProgress.set(false);
            }
        }
    }

    /** Reloads the config and waits for the backend connection in the background. */
    private void reloadAndConnect(CommandSender sender) {
        boolean applyHandled = false;
        try {
            // The config is reloaded first, after the write in fetchAndSaveConfig, and only then
            // is the service reconnected.
            plugin.reloadConfig();

            BackendWebSocketService service = skinService.reconnect();
            // With no service to wait on, the apply ends here with the not-connected message and
            // the finally block frees the flag.
            if (service == null) {
                sendMessageIfOnline(sender, "Apply_Config_Not_Connected");
                return;
            }

            sendMessageIfOnline(sender, "Apply_Config_Saved");
            // From here awaitConnection owns the flag and must clear it.
            applyHandled = true;
            plugin.runAsync(() -> awaitConnection(sender, service));
        } finally {
            if (!applyHandled) {
                applyInProgress.set(false);
            }
        }
    }

    private void awaitConnection(CommandSender sender, BackendWebSocketService service) {
        try {
            // Polls every 250 ms until the service connects, shuts down or the deadline passes.
            // For example, a connection made after 1.1 s is seen at the check at about 1.25 s.
            long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
            while (!service.isConnected() && !service.isShutdown() && System.currentTimeMillis() < deadline) {
                TimeUnit.MILLISECONDS.sleep(250);
            }
            // Only the final state decides the message, so both a shutdown and a timeout report
            // Apply_Config_Not_Connected.
            sendMessageLater(sender, service.isConnected() ? "Apply_Config_Connected" : "Apply_Config_Not_Connected");
        } catch (InterruptedException e) {
            // On interrupt the interrupt status is restored and no message is sent; the finally
            // block still frees the flag.
            Thread.currentThread().interrupt();
        } finally {
            applyInProgress.set(false);
        }
    }

    /**
     * Maps a registration outcome to its message key; any outcome not listed, SUCCESS included,
     * falls to the generic failure key.
     */
    static String outcomeMessageKey(PluginSetupClient.Outcome outcome) {
        return switch (outcome) {
            case CODE_INVALID -> "Apply_Config_Code_Invalid";
            case RATE_LIMITED -> "Apply_Config_Rate_Limited";
            case UNREACHABLE -> "Apply_Config_Unreachable";
            default -> "Apply_Config_Failed";
        };
    }

    private void sendMessageLater(CommandSender sender, String key) {
        // Used by the background steps, so the message is handed to runSync instead of being sent
        // directly from the async thread.
        plugin.runSync(() -> sendMessageIfOnline(sender, key));
    }

    private void sendMessageIfOnline(CommandSender sender, String key) {
        // Non-player senders such as the console always get the message. A player gets it only
        // while still online, because the reply can arrive after they have left.
        if (!(sender instanceof Player) || ((Player) sender).isOnline()) {
            sender.sendMessage(messages.getMessage(key));
        }
    }
}
