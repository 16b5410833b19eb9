/* Stand-in for the Bukkit API, written for this project: something the server fires to listeners. */
package org.bukkit.event;

public abstract class Event {
}
