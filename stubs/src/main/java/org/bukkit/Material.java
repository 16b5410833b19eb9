/* Stand-in for the Bukkit API, written for this project: a few item types with their stack sizes. */
package org.bukkit;

public enum Material {
    AIR(0), STONE(64), DIRT(64), DIAMOND(64), ENDER_PEARL(16), DIAMOND_SWORD(1), PLAYER_HEAD(64), ARROW(64),
    BARRIER(64);

    private final int maxStackSize;

    Material(int maxStackSize) {
        this.maxStackSize = maxStackSize;
    }

    public int getMaxStackSize() {
        return maxStackSize;
    }
}
