/*
 * Shared JavaPlugin base giving subclasses two final helpers: disabling themselves and checking
 * command ownership.
 */
package net.beltaza.friends.lib;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Base for a plugin of this family.
 */
public abstract class SKModule extends JavaPlugin {

    /** Turn this plugin off. */
    protected final void disableSelf() {
        getServer().getPluginManager().disablePlugin(this);
    }

    /**
     * true if the command belongs to <em>this</em> plugin and not to another one
     * that registered the same name.
     */
    protected final boolean owns(PluginCommand command) {
        // A null command counts as not owned; ownership is decided by equals against this
        // instance.
        return command != null && this.equals(command.getPlugin());
    }
}
