/* Stand-in for the Bukkit API, written for this project: a player's 36 slots; slot 0 is the main hand. */
package org.bukkit.inventory;

import org.bukkit.Material;

public class PlayerInventory extends Inventory {

    public PlayerInventory() {
        super(null, 36, "Inventory");
    }

    public ItemStack getItemInMainHand() {
        ItemStack hand = getItem(0);
        return hand == null ? new ItemStack(Material.AIR) : hand;
    }

    public void setItemInMainHand(ItemStack item) {
        setItem(0, item);
    }
}
