/*
 * Base of a chest menu for one viewer. open() creates the inventory with the subclass's title and
 * rows, draws it and shows it; refresh() draws it again. The menu is the inventory's holder, so the
 * Clicks listener finds the menu behind a click, cancels the click and hands it to onClick.
 */
package net.beltaza.friends.lib.gui;

import net.beltaza.friends.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;

/** A chest menu that belongs to one player. */
public abstract class Menu implements InventoryHolder {

    protected final Player viewer;
    private Inventory inventory;

    protected Menu(Player viewer) {
        this.viewer = viewer;
    }

    protected abstract String title();

    protected abstract int rows();

    /** Fills the inventory. */
    protected abstract void draw();

    /** A click anywhere while this menu is open; it is already cancelled. */
    protected abstract void onClick(InventoryClickEvent event);

    public void open() {
        inventory = Bukkit.createInventory(this, rows() * 9, Text.chat(title()));
        draw();
        viewer.openInventory(inventory);
    }

    public void refresh() {
        draw();
    }

    @Override
    public Inventory getInventory() {
        return inventory;
    }

    /** Whether the click hit the menu itself rather than the player's own inventory. */
    protected boolean clickedTopInventory(InventoryClickEvent event) {
        return event.getClickedInventory() != null
                && event.getClickedInventory().equals(event.getView().getTopInventory());
    }

    /** Hands clicks in a menu to that menu and cancels them, so its items can't be taken. */
    public static final class Clicks implements Listener {

        @EventHandler
        public void onClick(InventoryClickEvent event) {
            if (event.getView().getTopInventory().getHolder() instanceof Menu menu) {
                event.setCancelled(true);
                menu.onClick(event);
            }
        }
    }
}
