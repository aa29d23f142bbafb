/*
 * Sets the plugin up on enable, in an order where each step needs what the earlier ones built. It
 * first brings the config and both bundled locale files up to date and loads the custom models. It
 * then builds the message manager from the configured language, falling back to English, and
 * starts and connects the skin service. The commands and listeners that take both objects are
 * registered only after that. Metrics can be switched off in the config, and the update check is
 * handed off so enable does not run it inline. On disable the service is shut down only if enable
 * got far enough to create it.
 */
package de.fendebex.skincreator;

import de.fendebex.skincreator.command.skin.ApplyConfigCommand;
import de.fendebex.skincreator.command.skin.ChooseCommand;
import de.fendebex.skincreator.command.skin.DefaultSkinCommand;
import de.fendebex.skincreator.command.skin.EditCommand;
import de.fendebex.skincreator.command.skin.ResetCommand;
import de.fendebex.skincreator.command.skin.SkinCommand;
import de.fendebex.skincreator.library.bukkit.BukkitPlugin;
import de.fendebex.skincreator.library.bukkit.CustomModelUtil;
import de.fendebex.skincreator.library.bukkit.MessageManager;
import de.fendebex.skincreator.library.bukkit.command.BukkitCommandManager;
import de.fendebex.skincreator.library.shared.config.ConfigurationUpdater;
import org.bstats.bukkit.Metrics;
import de.fendebex.skincreator.listener.GSitListener;
import de.fendebex.skincreator.listener.PlayerListener;
import de.fendebex.skincreator.services.SkinService;
import de.fendebex.skincreator.services.UpdateChecker;

import dev.geco.gsit.GSitMain;

import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Plugin entry point.
 */
public class BukkitApplication extends BukkitPlugin {

    /**
     * Created in onEnable and handed to every subcommand except the parent SkinCommand, and to
     * both listeners; it stays null if onEnable stops before creating it, which onDisable checks.
     */
    private SkinService skinService;
    private MessageManager messageManager;

    @Override
    public void onEnable() {
        // These updates run before getConfig and loadMessageManager read the files, so any change
        // they make is seen by those reads.
        ConfigurationUpdater.update(this, "config.yml");
        ConfigurationUpdater.update(this, "locale/messages_de.yml");
        ConfigurationUpdater.update(this, "locale/messages_en.yml");

        CustomModelUtil.load(this);

        // Must exist before SkinService and registerCommands, since both take it as a constructor
        // argument.
        this.messageManager = loadMessageManager();

        this.skinService = new SkinService(this, messageManager);
        // The service is started and connected before registerCommands and registerListeners, so
        // no command or listener is ever handed a service that has not gone through both calls.
        skinService.start();
        skinService.connect();

        registerCommands();
        registerListeners();

        setupMetrics();

        // Passed to runAsync rather than called inline, so onEnable does not wait on the check.
        runAsync(() -> new UpdateChecker(this).check());
    }

    private MessageManager loadMessageManager() {
        // The Language key defaults to "en"; with "de" the file read is locale/messages_de.yml
        // inside the data folder.
        String language = getConfig().getString("Language", "en");
        File languageFile = new File(getDataFolder(), "locale/messages_" + language + ".yml");

        // Fall back to English when the requested language file is missing.
        if (!languageFile.isFile()) {
            getLogger().warning("Language file " + languageFile.getPath() + " not found, using English.");
            languageFile = new File(getDataFolder(), "locale/messages_en.yml");
        }

        // Stays null when the jar has no bundled English file or reading it throws; MessageManager
        // then receives null as its second argument. Try-with-resources closes the stream in
        // either case.
        YamlConfiguration defaultMessages = null;
        try (InputStream defaultStream = getResource("locale/messages_en.yml")) {
            if (defaultStream != null) {
                defaultMessages = YamlConfiguration.loadConfiguration(new InputStreamReader(defaultStream, StandardCharsets.UTF_8));
            }
        } catch (Exception exception) {
            getLogger().log(Level.WARNING, "Unable to load the bundled English messages", exception);
        }

        return new MessageManager(YamlConfiguration.loadConfiguration(languageFile), defaultMessages);
    }

    private void setupMetrics() {
        // A missing Metrics key counts as true, so metrics are on unless the config turns them
        // off.
        if (!getConfig().getBoolean("Metrics", true)) {
            return;
        }
        new Metrics(this, 32867);
    }

    private void registerCommands() {
        final BukkitCommandManager commandManager = new BukkitCommandManager(this, messageManager);

        // The supplier builds a fresh list on every call, so tab completion shows the players
        // online at that moment, not those online at registration.
        Supplier<List<String>> onlinePlayers = () -> Bukkit.getOnlinePlayers().stream()
                .map(Player::getName).collect(Collectors.toList());

        // Parent command; the five subcommands below are registered under it.
        final SkinCommand skinCommand = new SkinCommand(messageManager);
        commandManager.register(skinCommand);

        final EditCommand editCommand = new EditCommand(skinService, messageManager);
        // Permission nodes are read from the message files by key rather than written as literals,
        // so a locale file decides them.
        editCommand.setPermission(messageManager.getMessage("Permission_Command_Skin_Edit"));
        editCommand.setTabCompletions(Collections.singletonList(onlinePlayers));
        editCommand.setOtherPermission(messageManager.getMessage("Permission_Command_Skin_Edit_Other"));
        editCommand.setHelpKey("Help_Edit");
        commandManager.registerSubCommand(skinCommand, editCommand);

        final ChooseCommand chooseCommand = new ChooseCommand(skinService, messageManager);
        chooseCommand.setPermission(messageManager.getMessage("Permission_Command_Skin_Choose"));
        chooseCommand.setTabCompletions(Collections.singletonList(onlinePlayers));
        chooseCommand.setOtherPermission(messageManager.getMessage("Permission_Command_Skin_Choose_Other"));
        chooseCommand.setHelpKey("Help_Choose");
        commandManager.registerSubCommand(skinCommand, chooseCommand);

        final ResetCommand resetCommand = new ResetCommand(skinService, messageManager);
        resetCommand.setPermission(messageManager.getMessage("Permission_Command_Skin_Reset"));
        resetCommand.setTabCompletions(Collections.singletonList(onlinePlayers));
        resetCommand.setOtherPermission(messageManager.getMessage("Permission_Command_Skin_Reset_Other"));
        resetCommand.setHelpKey("Help_Reset");
        commandManager.registerSubCommand(skinCommand, resetCommand);

        final DefaultSkinCommand defaultSkinCommand = new DefaultSkinCommand(skinService, messageManager);
        defaultSkinCommand.setPermission(messageManager.getMessage("Permission_Command_Skin_Default"));
        defaultSkinCommand.setTabCompletions(Collections.singletonList(onlinePlayers));
        defaultSkinCommand.setOtherPermission(messageManager.getMessage("Permission_Command_Skin_Default_Other"));
        defaultSkinCommand.setHelpKey("Help_Default");
        commandManager.registerSubCommand(skinCommand, defaultSkinCommand);

        // Unlike the four subcommands above, this one gets no player tab completion and no
        // other-player permission.
        final ApplyConfigCommand applyConfigCommand = new ApplyConfigCommand(this, skinService, messageManager);
        applyConfigCommand.setPermission(messageManager.getMessage("Permission_Command_Skin_Apply_Config"));
        applyConfigCommand.setHelpKey("Help_Apply_Config");
        commandManager.registerSubCommand(skinCommand, applyConfigCommand);
    }

    private void registerListeners() {
        Bukkit.getPluginManager().registerEvents(new PlayerListener(this, skinService), this);

        // Touching GSitMain throws a linkage Error when GSit's classes cannot be loaded; that
        // Error is caught and only the GSit listener is skipped.
        try {
            JavaPlugin.getPlugin(GSitMain.class);
            Bukkit.getPluginManager().registerEvents(new GSitListener(this, skinService), this);
        } catch (Error ignored) {
        }
    }

    @Override
    public void onDisable() {
        // Null when onEnable failed before creating the service.
        if (skinService != null) skinService.shutdown();
    }

    public SkinService getSkinService() {
        return skinService;
    }

}
