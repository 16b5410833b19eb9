/* Stand-in for the Bukkit API, written for this project: a click on a slot of the open menu. */
package org.bukkit.event.inventory;

import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;

public class InventoryClickEvent extends Event {

    private final InventoryView view;
    private final int slot;
    private final boolean shift;
    private boolean cancelled;

    public InventoryClickEvent(InventoryView view, int slot, boolean shift) {
        this.view = view;
        this.slot = slot;
        this.shift = shift;
    }

    public InventoryView getView() {
        return view;
    }

    /**
     * Always the top inventory here; in Bukkit a click in the bottom inventory gives that one.
     */
    public Inventory getClickedInventory() {
        return view.getTopInventory();
    }

    public int getSlot() {
        return slot;
    }

    public boolean isShiftClick() {
        return shift;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
