/*
 * Player checks that differ between server platforms.
 */
package net.beltaza.friends.lib.platform;

import org.bukkit.entity.Player;

/** What one player may know of another. */
public final class Players {

    private Players() {
    }

    /** Whether {@code viewer} can see {@code other}; hidden players are not offered. */
    public static boolean canSee(Player viewer, Player other) {
        return viewer.canSee(other);
    }
}
