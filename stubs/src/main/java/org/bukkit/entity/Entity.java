/* Stand-in for the Bukkit API, written for this project. */
package org.bukkit.entity;

import org.bukkit.command.CommandSender;

public interface Entity extends CommandSender {
}
