/* Stand-in for the Bukkit API, written for this project: a row of item slots with its holder. */
package org.bukkit.inventory;

import java.util.HashMap;

public class Inventory {

    private final InventoryHolder holder;
    private final ItemStack[] slots;
    final String title;

    /**
     * Any size is taken here, unlike Bukkit.createInventory, which rejects a chest size that is
     * not a multiple of nine.
     */
    public Inventory(InventoryHolder holder, int size, String title) {
        this.holder = holder;
        this.slots = new ItemStack[size];
        this.title = title;
    }

    public InventoryHolder getHolder() {
        return holder;
    }

    public int getSize() {
        return slots.length;
    }

    public ItemStack getItem(int slot) {
        return slots[slot];
    }

    public void setItem(int slot, ItemStack item) {
        slots[slot] = item;
    }

    /** Fills similar stacks first, then empty slots; returns what did not fit, by argument index. */
    public HashMap<Integer, ItemStack> addItem(ItemStack... items) {
        HashMap<Integer, ItemStack> left = new HashMap<>();
        for (int i = 0; i < items.length; i++) {
            int amount = items[i].getAmount();
            for (int pass = 0; pass < 2 && amount > 0; pass++) {
                for (int slot = 0; slot < slots.length && amount > 0; slot++) {
                    ItemStack here = slots[slot];
                    if (pass == 0 ? here == null || !here.isSimilar(items[i]) : here != null) continue;
                    if (here == null) {
                        here = items[i].clone();
                        here.setAmount(0);
                        slots[slot] = here;
                    }
                    int moved = Math.min(amount, here.getMaxStackSize() - here.getAmount());
                    here.setAmount(here.getAmount() + moved);
                    amount -= moved;
                }
            }
            if (amount > 0) {
                ItemStack rest = items[i].clone();
                rest.setAmount(amount);
                left.put(i, rest);
            }
        }
        return left;
    }
}
