/*
 * Maps configured keys to item model identifiers read from custom_model.yml and sets them on
 * ItemStacks through Paper's item-model data component. load fills the static maps and must run
 * before applyItemModel can find anything. Each loadModels call clears both the model map and the
 * warned set, so a reload re-arms the one-time warnings. applyItemModel returns the same stack,
 * unchanged, when the key is unknown, the model is malformed or the server cannot apply it.
 */
package de.fendebex.skincreator.library.bukkit;

import de.fendebex.skincreator.library.shared.config.ConfigurationUpdater;

import io.papermc.paper.datacomponent.DataComponentTypes;

import java.io.File;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.NamespacedKey;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.ItemStack;
import org.jetbrains.annotations.Nullable;

public class CustomModelUtil {

    /**
     * Keys and values are stored lowercased, so lookups ignore case. For example, "Hat:
     * MyPack:Hats/Top" becomes "hat" -> "mypack:hats/top".
     */
    private static final Map<String, String> models = new ConcurrentHashMap<>();
    /**
     * Holds models that have already been logged, so each bad model warns once per load, not once
     * per item.
     */
    private static final Set<String> warnedModels = ConcurrentHashMap.newKeySet();
    /**
     * Placeholder logger, replaced by the plugin's logger once load runs.
     */
    private static Logger logger = Logger.getLogger(CustomModelUtil.class.getSimpleName());

    private CustomModelUtil() {
    }

    public static void load(BukkitPlugin plugin) {
        logger = plugin.getLogger();
        ConfigurationUpdater.update(plugin, "custom_model.yml");
        loadModels(YamlConfiguration.loadConfiguration(new File(plugin.getDataFolder(), "custom_model.yml")));

        if (!models.isEmpty()) {
            logger.info("Loaded " + models.size() + " custom item models.");
        }
    }

    public static void loadModels(ConfigurationSection config) {
        models.clear();
        warnedModels.clear();

        ConfigurationSection modelSection = config.getConfigurationSection("Models");
        if (modelSection == null) {
            return;
        }

        for (String key : modelSection.getKeys(false)) {
            // A missing or blank value falls back to "" after trimming and is skipped, so it never
            // enters the map.
            String model = modelSection.getString(key, "").trim();

            if (!model.isEmpty()) {
                models.put(key.toLowerCase(), model.toLowerCase());
            }
        }
    }

    @Nullable
    public static String getModel(String key) {
        return models.get(key.toLowerCase());
    }

    public static ItemStack applyItemModel(ItemStack itemStack, String key) {
        String model = getModel(key);
        if (model == null) {
            return itemStack;
        }

        try {
            // fromString returns null for text that does not parse as a namespace:path key. That
            // case is handled separately from thrown failures.
            NamespacedKey namespacedKey = NamespacedKey.fromString(model);
            if (namespacedKey == null) {
                if (warnedModels.add(model)) {
                    logger.warning("The custom model '" + model + "' of '" + key + "' in " + "custom_model.yml" + " is not a valid 'namespace:path'!");
                }

                return itemStack;
            }

            itemStack.setData(DataComponentTypes.ITEM_MODEL, namespacedKey);
        } catch (Exception | Error exception) {
            if (warnedModels.add(model)) {
                logger.log(Level.WARNING, "Unable to set the custom model '" + model + "' of '" + key + "'. Item models require Paper 1.21.4 or newer.", exception);
            }
        }

        return itemStack;
    }

}
