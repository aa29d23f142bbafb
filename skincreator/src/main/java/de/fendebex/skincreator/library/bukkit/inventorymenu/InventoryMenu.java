/*
 * Builds a paged chest menu for one player. setup computes the page count and places the
 * page-info, previous and next items. open asks the content callback to fill the current page's
 * item range and then shows the inventory. goToPage wipes the inventory and this player's
 * registered actions before repeating setup and open. Click handling goes through the shared
 * InventoryMenuListener, and every slot write updates it so the stored actions match the items
 * shown. open relies on the paging fields that setup sets, so setup has to run first.
 */
package de.fendebex.skincreator.library.bukkit.inventorymenu;

import de.fendebex.skincreator.library.bukkit.CustomModelUtil;
import de.fendebex.skincreator.library.bukkit.MessageManager;

import java.util.Objects;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.jetbrains.annotations.Nullable;

public class InventoryMenu {
    /**
     * Resolved once at class load: GRAY_DYE where the server knows it, otherwise INK_SACK. If
     * neither name exists, class initialisation fails with a NullPointerException.
     */
    private static final Material grayMaterial;
    private final InventoryMenuListener listener;
    private final MessageManager messages;
    private final Player player;
    private final Inventory inventory;
    @Nullable
    private final Integer pageInfoSlot;
    @Nullable
    private final Integer previousPageSlot;
    @Nullable
    private final Integer nextPageSlot;
    InventoryMenuContentCallback contentCallback;
    /**
     * page, pageSize, pageCount and itemCount are written by setup and goToPage. page is kept
     * within 1..pageCount by setPage, but it stays 1 when pageCount is 0.
     */
    int page;
    int pageSize;
    int pageCount;
    int itemCount;

    static {
        // Older server versions only know INK_SACK
        Material material = Material.getMaterial("GRAY_DYE");
        grayMaterial = material != null ? material
                : Objects.requireNonNull(Material.getMaterial("INK_SACK"), "Neither GRAY_DYE nor INK_SACK found in Material enum");
    }

    /**
     * Defaults to a 54-slot inventory.
     */
    public InventoryMenu(InventoryMenuListener listener, MessageManager messages, Player player, String title, InventoryMenuContentCallback contentCallback) {
        this(listener, messages, player, title, contentCallback, 54);
    }

    public InventoryMenu(InventoryMenuListener listener, MessageManager messages, Player player, String title, InventoryMenuContentCallback contentCallback, int size) {
        // No page-info item; the previous and next buttons go in slots 7 and 8.
        this(listener, messages, player, title, contentCallback, size, null, 7, 8);
    }

    public InventoryMenu(InventoryMenuListener listener,
                         MessageManager messages,
                         Player player,
                         String title,
                         InventoryMenuContentCallback contentCallback,
                         int size,
                         @Nullable Integer pageInfoSlot,
                         @Nullable Integer previousPageSlot,
                         @Nullable Integer nextPageSlot) {

        this.listener = listener;
        this.messages = messages;
        this.player = player;
        this.contentCallback = contentCallback;

        // The holder has to exist before createInventory so the inventory reports it as its
        // holder, and it only learns the inventory afterwards. Its getInventory throws until
        // setInventory runs.
        InventoryMenuHolder holder = new InventoryMenuHolder();
        this.inventory = Bukkit.createInventory(holder, size, title);

        holder.setInventory(this.inventory);

        this.pageInfoSlot = pageInfoSlot;
        this.previousPageSlot = previousPageSlot;
        this.nextPageSlot = nextPageSlot;

        // Drops every action this player still has from an earlier menu and registers the base
        // action for this new inventory.
        listener.replaceActions(this.inventory, player);
    }

    public void setup(int page, int itemCount, int pageSize) {

        this.pageSize = pageSize;
        this.itemCount = itemCount;
        // Ceiling division: 100 items at 45 per page gives 2 full pages plus 1 for the remaining
        // 10, so 3. With 0 items this gives 0 pages, and a pageSize of 0 throws
        // ArithmeticException.
        this.pageCount = itemCount / pageSize + (itemCount % pageSize != 0 ? 1 : 0);

        setPage(page);
        // The neighbour pages are clamped, so on the first page previousPage equals page and on
        // the last page nextPage equals page, and the checks below then skip that button. With 3
        // pages on page 1, previousPage is 1 (skipped) and nextPage is 2.
        int previousPage = this.page <= 1 ? 1 : this.page - 1;
        int nextPage = this.page + 1 > this.pageCount ? this.page : this.page + 1;

        if (pageInfoSlot != null) {
            ItemStack infoStack = new ItemStack(Material.PAPER);
            ItemMeta infoMeta = infoStack.getItemMeta();
            if (infoMeta != null) {
                infoMeta.setDisplayName(messages.getMessage("Page_Info", "current_page", this.page, "pages", this.pageCount));
            }
            infoStack.setItemMeta(infoMeta);

            CustomModelUtil.applyItemModel(infoStack, "page_info");

            setSlotItem(pageInfoSlot, infoStack);
        }

        if (previousPageSlot != null && previousPage != this.page) {

            ItemStack previousPageStack = createFillerItem();
            ItemMeta previousPageMeta = previousPageStack.getItemMeta();

            if (previousPageMeta != null) {
                previousPageMeta.setDisplayName(messages.getMessage("Previous_Page", "previous_page", previousPage));
            }

            previousPageStack.setItemMeta(previousPageMeta);

            CustomModelUtil.applyItemModel(previousPageStack, "previous_page");

            // The lambda captures the page number computed here, and goToPage clamps it again when
            // clicked.
            setClickableItem(previousPageSlot, previousPageStack, () -> goToPage(previousPage));
        }

        if (nextPageSlot != null && nextPage != this.page) {

            ItemStack nextPageStack = createFillerItem();
            ItemMeta nextPageMeta = nextPageStack.getItemMeta();

            if (nextPageMeta != null) {
                nextPageMeta.setDisplayName(messages.getMessage("Next_Page", "next_page", nextPage));
            }

            nextPageStack.setItemMeta(nextPageMeta);

            CustomModelUtil.applyItemModel(nextPageStack, "next_page");

            setClickableItem(nextPageSlot, nextPageStack, () -> goToPage(nextPage));
        }
    }

    /**
     * Only for INK_SACK is the data value 8 passed as the item's damage; GRAY_DYE gets a plain
     * stack.
     */
    private static ItemStack createFillerItem() {
        if (grayMaterial.name().equals("INK_SACK")) {
            return new ItemStack(grayMaterial, 1, (short) 8);
        } else {
            return new ItemStack(grayMaterial);
        }
    }

    /**
     * Places a non-clickable item by removing any action this player had on that slot of this
     * inventory, so clicks there are only cancelled by the listener.
     */
    public void setSlotItem(int slot, ItemStack item) {
        this.inventory.setItem(slot, item);
        this.listener.removeAction(this.inventory, this.player, slot);
    }

    public void setClickableItem(int slot, ItemStack item, Runnable action) {
        this.inventory.setItem(slot, item);
        // A null action behaves like setSlotItem. Otherwise a new action for this player,
        // inventory and slot is added to the listener's list.
        if (action == null) this.listener.removeAction(this.inventory, this.player, slot);
        else
            this.listener.addAction(new InventoryMenuAction(this.inventory, this.player, slot, true, action));
    }

    /**
     * Index of the first item on the current page; for example, page 3 with pageSize 45 starts at
     * 90.
     */
    public int getPageStart() {
        return (page - 1) * pageSize;
    }

    public void open() {
        // The callback fills the slots before the inventory is shown. The end is capped at
        // itemCount, so page 3 of 100 items at 45 per page gets 90 to 100.
        this.contentCallback.run(this, getPageStart(), Math.min(getPageStart() + pageSize, itemCount));
        this.player.openInventory(this.inventory);
    }

    public void goToPage(int page) {

        // Clearing the inventory and replacing the actions removes the old page's items and their
        // click actions, including the paging buttons, before setup and the callback place new
        // ones.
        this.inventory.clear();
        listener.replaceActions(this.inventory, player);

        setPage(page);

        this.setup(this.page, this.itemCount, this.pageSize);
        this.open();
    }

    private void setPage(int page) {
        // The lower bound is checked last, so with pageCount 0 the page becomes 1 rather than 0.
        if (page > pageCount) page = pageCount;
        if (page < 1) page = 1;
        this.page = page;
    }
}
