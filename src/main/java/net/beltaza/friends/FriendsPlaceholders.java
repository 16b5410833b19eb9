/*
 * Serves %skfriends_total%, _online, _offline and _online_list through PlaceholderAPI for any
 * player, online or not, by reading the friend store. Online status is checked live against the
 * server on each request.
 */
package net.beltaza.friends;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import me.clip.placeholderapi.expansion.PlaceholderExpansion;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;

/**
 * PlaceholderAPI expansion for the %skfriends_...% placeholders.
 */
final class FriendsPlaceholders extends PlaceholderExpansion {

    private final FriendsPlugin plugin;

    /**
     * Private, so instances are made only through register().
     */
    private FriendsPlaceholders(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    /** Registers the expansion with PlaceholderAPI. */
    static boolean register(FriendsPlugin plugin) {
        return new FriendsPlaceholders(plugin).register();
    }

    @Override
    public String getIdentifier() {
        return "skfriends";
    }

    @Override
    public String getAuthor() {
        return "Example Author";
    }

    @Override
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    /** Stay registered when PlaceholderAPI reloads. */
    @Override
    public boolean persist() {
        // Returning true keeps the expansion registered when PlaceholderAPI reloads its
        // expansions.
        return true;
    }

    @Override
    public String onRequest(OfflinePlayer player, String params) {
        // A request without a player yields an empty string rather than null.
        if (player == null) return "";

        Set<UUID> friends = plugin.store().friendsOf(player.getUniqueId());
        return switch (params.toLowerCase(Locale.ROOT)) {
            case "total" -> String.valueOf(friends.size());     // %skfriends_total%
            case "online" -> String.valueOf(onlineNamen(friends).size());
            // Offline is derived as total minus currently online. Example: 5 friends with 2 online
            // gives "3".
            case "offline" -> String.valueOf(friends.size() - onlineNamen(friends).size());
            // Names of the online friends, joined by the configured separator
            case "online_list" -> String.join(plugin.listSeparator(), onlineNamen(friends));
            // Returning null tells PlaceholderAPI the placeholder is unknown, so the text is left
            // as written.
            default -> null;                   // unknown placeholder
        };
    }

    /**
     * Collects the current names of friends who are online now; offline friends are skipped.
     */
    private List<String> onlineNamen(Set<UUID> friends) {
        List<String> names = new ArrayList<>();
        for (UUID id : friends) {
            Player online = Bukkit.getPlayer(id);
            if (online != null) names.add(online.getName());
        }
        return names;
    }
}
