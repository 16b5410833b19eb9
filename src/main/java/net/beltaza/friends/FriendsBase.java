/*
 * Fixes the plugin lifecycle. onEnable loads settings.yml and then runs the subclass's start(); if
 * start throws, it logs, prints the trace and disables the plugin. onDisable only calls stop().
 * message() reads a text under "messages.", puts "prefix" in front, fills the placeholders and
 * sends the result as chat text.
 */
package net.beltaza.friends;

import java.util.Map;

import net.beltaza.friends.lib.SKModule;
import net.beltaza.friends.lib.config.ConfigFile;
import net.beltaza.friends.lib.platform.Startup;
import net.beltaza.friends.lib.text.Text;

import org.bukkit.command.CommandSender;

/**
 * Base class of the plugin: loads settings.yml and handles start, stop and messages.
 */
public abstract class FriendsBase extends SKModule {

  private ConfigFile config;

  /** Plugin-specific startup; a thrown exception disables the plugin. */
  protected abstract void start() throws Exception;

  /** Optional cleanup when the plugin is disabled. */
  protected void stop() {
  }

  @Override
  public final void onEnable() {

    // The config is loaded before start(), so start can already use config().
    config = new ConfigFile(this, "settings.yml").load(true);
    try {
      start();
      Startup.melde(this);
    } catch (Exception e) {
      getLogger().severe("Startup failed - check plugins/" + getName() + "/settings.yml");
      e.printStackTrace();
      disableSelf();
    }
  }

  @Override
  public final void onDisable() {

    stop();
  }

  /** The loaded settings.yml. */
  protected ConfigFile config() {

    return config;
  }

  /** Re-read the settings.yml file from disk. */
  protected void reloadConfigFile() {

    config.load(true);
  }

  /**
   * Sends a plugin message with placeholders replaced.
   */
  public void message(CommandSender sender, String key, Map<String, String> platzhalter) {

    String nachricht = config.yaml().getString("messages." + key, "");
    // A missing or empty message key sends nothing, so clearing a text in settings.yml silences
    // that message.
    if (nachricht == null || nachricht.isEmpty()) return;

    String praefix = config.yaml().getString("prefix", "");
    // The prefix is joined before placeholders are applied, so the prefix can use the same
    // placeholders as the message.
    sender.sendMessage(Text.chat(Text.apply(praefix + nachricht, platzhalter)));
  }

  /** @see #message(CommandSender, String, Map) */
  public void message(CommandSender sender, String key) {

    message(sender, key, Map.of());
  }
}
