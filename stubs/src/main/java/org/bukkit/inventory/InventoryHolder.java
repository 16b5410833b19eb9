/* Stand-in for the Bukkit API, written for this project: whatever owns an inventory. */
package org.bukkit.inventory;

public interface InventoryHolder {

    Inventory getInventory();
}
