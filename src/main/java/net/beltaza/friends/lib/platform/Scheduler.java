/*
 * Runs tasks through the server's scheduler: async off the server thread, atEntity back on the
 * thread that owns a player. On Bukkit and Paper that is the one server thread for every entity.
 */
package net.beltaza.friends.lib.platform;

import org.bukkit.Bukkit;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/** Where a task runs. */
public final class Scheduler {

    private Scheduler() {
    }

    /** Runs the task off the server thread. */
    public static void async(Plugin plugin, Runnable task) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin, task);
    }

    /** Runs the task on the server thread that owns {@code entity}. */
    public static void atEntity(Plugin plugin, Entity entity, Runnable task) {
        Bukkit.getScheduler().runTask(plugin, task);
    }
}
