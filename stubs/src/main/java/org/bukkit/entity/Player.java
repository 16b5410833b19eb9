/* Stand-in for the Bukkit API, written for this project: an online player. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

public interface Player extends Entity, OfflinePlayer {

    boolean canSee(Player other);

    PlayerInventory getInventory();

    InventoryView openInventory(Inventory inventory);

    void closeInventory();

    InventoryView getOpenInventory();
}
