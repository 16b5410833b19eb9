/*
 * The main class. start() builds the friend store on data.yml, the gift store, the skin cache and
 * the friends menu's file, hands /friend to FriendsCommand, registers the listeners and, when
 * PlaceholderAPI is installed, the placeholders. stop() lets the store finish its writes with the
 * gift store's save as hook. Settings are read from settings.yml on each call, so a reload takes
 * effect at once. Pending requests live in memory only.
 */
package net.beltaza.friends;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.friends.lib.SKLookup;
import net.beltaza.friends.lib.gui.Menu;
import net.beltaza.friends.lib.gui.MenuConfig;
import net.beltaza.friends.lib.platform.Scheduler;
import net.beltaza.friends.lib.storage.Storage;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;

/** The friends plugin. */
public final class FriendsPlugin extends FriendsBase {

    /** Recipient -> the players who asked him. */
    private final Map<UUID, Set<UUID>> requests = new ConcurrentHashMap<>();

    private FriendStore store;
    private Gifts gifts;
    private Skins skins;
    private MenuConfig menuConfig;

    @Override
    protected void start() {
        store = new FriendStore(this, new Storage(this));
        store.load();
        gifts = new Gifts(this, store);
        skins = new Skins(this);
        menuConfig = new MenuConfig(this, "menus/friends.yml");

        PluginCommand command = getCommand("friend");
        if (!owns(command)) throw new IllegalStateException("/friend belongs to another plugin");
        FriendsCommand executor = new FriendsCommand(this);
        command.setExecutor(executor);
        command.setTabCompleter(executor);

        getServer().getPluginManager().registerEvents(new FriendsListener(this), this);
        getServer().getPluginManager().registerEvents(new Menu.Clicks(), this);
        if (SKLookup.find("PlaceholderAPI") != null) FriendsPlaceholders.register(this);
    }

    @Override
    protected void stop() {
        // A start that failed before the store existed has nothing to finish.
        if (store != null) store.shutdown(gifts == null ? null : gifts::save);
    }

    FriendStore store() {
        return store;
    }

    Gifts gifts() {
        return gifts;
    }

    Skins skins() {
        return skins;
    }

    MenuConfig menuConfig() {
        return menuConfig;
    }

    Map<UUID, Set<UUID>> requests() {
        return requests;
    }

    /** True when the sender has the permission; otherwise he is told so. */
    boolean allowed(CommandSender sender, String permission) {
        if (sender.hasPermission(permission)) return true;
        message(sender, "no-permission");
        return false;
    }

    /** Sends a message to another player, on that player's thread. */
    void tell(Player player, String key, Map<String, String> values) {
        Scheduler.atEntity(this, player, () -> message(player, key, values));
    }

    /** Reads settings.yml and the menu file again. */
    void reload() {
        reloadConfigFile();
        menuConfig = new MenuConfig(this, "menus/friends.yml");
    }

    int maxFriends() {
        return config().yaml().getInt("max-friends");
    }

    boolean notifyJoin() {
        return config().yaml().getBoolean("notify.join");
    }

    boolean notifyQuit() {
        return config().yaml().getBoolean("notify.quit");
    }

    boolean summaryOnJoin() {
        return config().yaml().getBoolean("summary-on-join");
    }

    String listSeparator() {
        return config().yaml().getString("online-list-separator", ", ");
    }

    /** The menu's {status} text for a friend. */
    String status(boolean online) {
        return config().yaml().getString(online ? "status.online" : "status.offline", "");
    }
}
