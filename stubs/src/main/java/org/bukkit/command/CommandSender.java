/* Stand-in for the Bukkit API, written for this project: who runs a command. */
package org.bukkit.command;

public interface CommandSender {

    void sendMessage(String message);

    boolean hasPermission(String permission);

    String getName();
}
