/*
 * Shows a player's stored skins as clickable player heads in a paged inventory menu and applies
 * the clicked skin through SkinService. The constructor creates and registers one
 * InventoryMenuListener shared by every menu this service opens; shutdown closes those menus and
 * unregisters that listener.
 */
package de.fendebex.skincreator.services;

import de.fendebex.skincreator.entities.Skin;
import de.fendebex.skincreator.library.bukkit.CustomModelUtil;
import de.fendebex.skincreator.library.bukkit.MessageManager;
import de.fendebex.skincreator.library.bukkit.inventorymenu.InventoryMenu;
import de.fendebex.skincreator.library.bukkit.inventorymenu.InventoryMenuListener;
import de.fendebex.skincreator.repository.ISkinRepository;
import de.fendebex.skincreator.util.ServerVersion;
import de.fendebex.skincreator.util.SkullTextures;

import java.util.List;
import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;

public class SkinInventoryService {
	/**
	 * Resolved once at class load: PLAYER_HEAD where it exists, otherwise SKULL_ITEM; if neither
	 * exists, class initialization fails with NullPointerException.
	 */
	private static final Material headMaterial =
			Material.getMaterial("PLAYER_HEAD") != null
					? Material.getMaterial("PLAYER_HEAD")
					: Objects.requireNonNull(Material.getMaterial("SKULL_ITEM"),
					"Neither PLAYER_HEAD nor SKULL_ITEM found in Material enum");

	private final Plugin plugin;
	private final SkinService skinService;
	private final ISkinRepository skinRepository;
	private final MessageManager messages;
	private final InventoryMenuListener menuListener;

	public SkinInventoryService(Plugin plugin, SkinService skinService, ISkinRepository skinRepository,
			MessageManager messages) {
		this.plugin = plugin;
		this.skinService = skinService;
		this.skinRepository = skinRepository;
		this.messages = messages;

		this.menuListener = new InventoryMenuListener(plugin);
		Bukkit.getPluginManager().registerEvents(menuListener, plugin);
	}

	@SuppressWarnings("deprecation")
	private static ItemStack createSkullItem() {
		// From version 13 on the head material alone is enough, with no data value.
		if (ServerVersion.isAtLeast(13)) return new ItemStack(headMaterial);

		// Legacy servers: SKULL_ITEM with data value 3 is a player head
		return new ItemStack(headMaterial, 1, (short) 3);
	}

	/**
	 * Sends the No_Skin message and opens nothing when the player has no stored skins; page and
	 * the list size go to setup, which decides the pageStart to pageEnd slice handed to the
	 * builder lambda.
	 */
	public void openSkinMenu(Player p, int page) {
		List<Skin> skins = this.skinRepository.getSkins(p.getUniqueId());
		if (skins.isEmpty()) {
			p.sendMessage(this.messages.getMessage("No_Skin"));
			return;
		}

		InventoryMenu inventory = new InventoryMenu(this.menuListener, this.messages, p, this.messages.getMessage("Inventory_Title"), (builder, pageStart, pageEnd) -> {
			// Heads start at slot 9; the counter advances only for placed heads, so skins without
			// a texture value leave no gap.
			int inventoryIndex = 9;

			for (int i = pageStart; i < pageEnd; i++) {
				Skin skin = skins.get(i);
				if (skin.getSkinProperty().getValue() == null) continue;

				ItemStack headItem = createSkullItem();
				// A missing meta still yields a plain head that gets the item model and click
				// action.
				SkullMeta meta = (SkullMeta) Objects.requireNonNull(headItem).getItemMeta();
				if (meta != null) {
					meta.setDisplayName(skin.getSkinProperty().getName());

					SkullTextures.applyTexture(plugin, meta, skin.getUuid(), skin.getName(),
							skin.getSkinProperty().getValue(), skin.getSkinProperty().getSignature());

					headItem.setItemMeta(meta);
				}
				CustomModelUtil.applyItemModel(headItem, "wardrobe_skin");

				// The lambda captures this iteration's skin, so a click applies exactly the skin
				// shown in that slot.
				builder.setClickableItem(inventoryIndex++, headItem, () -> this.skinService.applySkin(p, skin));
			}
		});

		inventory.setup(page, skins.size(), 45);
		inventory.open();
	}

	public void shutdown() {
		// Closes menus opened through the shared listener, then stops it from receiving events.
		this.menuListener.closeAll();
		HandlerList.unregisterAll(this.menuListener);
	}
}
