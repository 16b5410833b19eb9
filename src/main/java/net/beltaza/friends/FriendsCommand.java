/*
 * Handles /friend. "reload" is checked before the player requirement, so the console can use it;
 * every other action needs a player with skfriends.use. Pending requests live in
 * plugin.requests(), keyed by the recipient's UUID and holding the UUIDs of those who asked; only
 * accepted friendships go to the store. Target names resolve to an online player first and
 * otherwise to a last known name from the store. So accept, deny, remove and send work for offline
 * players, while add needs the target online. Tab completion offers the same actions and, per
 * action, online players, requesters or friends.
 */
package net.beltaza.friends;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.beltaza.friends.lib.platform.Players;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

/** `/friend` - add, remove, accept, deny, list, send, reload. */
final class FriendsCommand implements CommandExecutor, TabCompleter {

    private final FriendsPlugin plugin;

    FriendsCommand(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {

        // `/friend reload` works without a player
        if (args.length > 0 && args[0].equalsIgnoreCase("reload")) {
            // Returns true even when permission is missing, so Bukkit never prints the command's
            // usage text.
            if (!plugin.allowed(sender, "skfriends.reload")) return true;
            plugin.reload();
            plugin.message(sender, "reloaded");
            return true;
        }

        if (!(sender instanceof Player player)) {
            plugin.message(sender, "players-only");
            return true;
        }
        if (!plugin.allowed(player, "skfriends.use")) return true;

        // A bare /friend or "menu" opens the first page of the menu.
        if (args.length == 0 || args[0].equalsIgnoreCase("menu")) {
            new FriendsMenu(player, plugin, 0).open();
            return true;
        }

        String action = args[0].toLowerCase(Locale.ROOT);

        if (action.equals("list")) {
            list(player);
            return true;
        }
        // `/friend gifts` or `/friend claim` - collect pending gifts
        if (action.equals("gifts") || action.equals("claim")) {
            plugin.gifts().deliver(player, true);
            return true;
        }

        // Has its own syntax ("/friend send <player> [amount]")
        if (action.equals("send") && args.length < 2) {
            plugin.message(player, "usage-send");
            return true;
        }

        // Every remaining action needs a player name as second argument.
        if (args.length < 2) {
            plugin.message(player, "usage");
            return true;
        }

        switch (action) {
            case "add" -> add(player, args[1]);
            case "accept" -> accept(player, args[1]);
            case "deny" -> deny(player, args[1]);
            case "remove" -> remove(player, args[1]);
            case "send" -> send(player, args[1], args.length > 2 ? args[2] : "");
            // An unknown action with an argument also gets the general usage message.
            default -> plugin.message(player, "usage");
        }
        return true;
    }

    private void add(Player player, String name) {
        Player target = Bukkit.getPlayerExact(name);
        if (target == null) {
            plugin.message(player, "unknown-player", Map.of("player", name));
            return;
        }

        UUID mine = player.getUniqueId();
        UUID theirs = target.getUniqueId();

        if (mine.equals(theirs)) {
            plugin.message(player, "self");
            return;
        }
        if (plugin.store().areFriends(mine, theirs)) {
            plugin.message(player, "already-friends", Map.of("player", target.getName()));
            return;
        }
        // Only the sender's own count is checked. Example: with maxFriends 20 and 20 friends, the
        // request is refused before it is stored.
        if (plugin.store().friendsOf(mine).size() >= plugin.maxFriends()) {
            plugin.message(player, "limit-reached", Map.of("max", String.valueOf(plugin.maxFriends())));
            return;
        }

        // Requests are stored under the recipient, so this looks up requests sent to this player.
        // If the target already asked, the request is consumed and the friendship is made at once.
        Set<UUID> waiting = plugin.requests().get(mine);
        if (waiting != null && waiting.remove(theirs)) {
            // The other player already sent a request, so this counts as accepting it.
            befriend(player, target);
            return;
        }

        // The request is stored under the target's UUID. If it was already there, add returns
        // false and the target is not notified again.
        Set<UUID> pending = plugin.requests()
                .computeIfAbsent(theirs, id -> ConcurrentHashMap.newKeySet());
        if (!pending.add(mine)) {
            plugin.message(player, "request-pending", Map.of("player", target.getName()));
            return;
        }

        plugin.message(player, "request-sent", Map.of("player", target.getName()));
        plugin.tell(target, "request-received", Map.of("player", player.getName()));
    }

    private void accept(Player player, String name) {
        Player online = Bukkit.getPlayerExact(name);
        UUID theirs = online != null ? online.getUniqueId() : plugin.store().byName(name);

        Set<UUID> waiting = plugin.requests().get(player.getUniqueId());
        // Removing the request both checks and consumes it, so it is gone even if the limit check
        // below refuses.
        if (theirs == null || waiting == null || !waiting.remove(theirs)) {
            plugin.message(player, "no-request", Map.of("player", name));
            return;
        }

        if (plugin.store().friendsOf(player.getUniqueId()).size() >= plugin.maxFriends()) {
            plugin.message(player, "limit-reached", Map.of("max", String.valueOf(plugin.maxFriends())));
            return;
        }

        if (online != null) {
            befriend(player, online);
        } else {
            // The requester is offline, so only the accepting player is told.
            plugin.store().add(player.getUniqueId(), theirs);
            plugin.message(player, "request-accepted", Map.of("player", plugin.store().name(theirs)));
        }
    }

    private void befriend(Player player, Player partner) {
        // The partner's name is stored so he can later be found by byName while offline; the
        // player's own name is stored when he joins.
        plugin.store().remember(partner.getUniqueId(), partner.getName());

        // store.add writes both sides of the friendship.
        plugin.store().add(player.getUniqueId(), partner.getUniqueId());
        plugin.message(player, "request-accepted", Map.of("player", partner.getName()));
        plugin.tell(partner, "request-accepted-other", Map.of("player", player.getName()));
    }

    private void deny(Player player, String name) {
        Player online = Bukkit.getPlayerExact(name);
        UUID theirs = online != null ? online.getUniqueId() : plugin.store().byName(name);

        Set<UUID> waiting = plugin.requests().get(player.getUniqueId());
        if (theirs == null || waiting == null || !waiting.remove(theirs)) {
            plugin.message(player, "no-request", Map.of("player", name));
            return;
        }
        // Denying only drops the request; the requester is never told. The reply echoes the name
        // as typed.
        plugin.message(player, "request-denied", Map.of("player", name));
    }

    private void remove(Player player, String name) {
        Player online = Bukkit.getPlayerExact(name);
        UUID theirs = online != null ? online.getUniqueId() : plugin.store().byName(name);

        // theirs is null for a name never seen; store.remove returns false when the two were not
        // friends.
        if (theirs == null || !plugin.store().remove(player.getUniqueId(), theirs)) {
            plugin.message(player, "not-friends", Map.of("player", name));
            return;
        }

        // The reply shows the stored name, not the text typed, so the casing comes from the
        // player's real name.
        plugin.message(player, "removed", Map.of("player", plugin.store().name(theirs)));
        if (online != null) {
            plugin.tell(online, "removed-other", Map.of("player", player.getName()));
        }
    }

    private void send(Player player, String name, String amountText) {
        if (!plugin.allowed(player, "skfriends.send")) return;
        if (!plugin.gifts().enabled()) {
            plugin.message(player, "gifts-disabled");
            return;
        }

        Player online = Bukkit.getPlayerExact(name);
        UUID theirs = online != null ? online.getUniqueId() : plugin.store().byName(name);
        if (theirs == null) {
            plugin.message(player, "send-unknown", Map.of("player", name));
            return;
        }
        if (theirs.equals(player.getUniqueId())) {
            plugin.message(player, "self");
            return;
        }

        // Uses the current name when the friend is online, otherwise the last known one.
        String display = online != null ? online.getName() : plugin.store().name(theirs);
        if (!plugin.store().areFriends(player.getUniqueId(), theirs)) {
            plugin.message(player, "send-not-friend", Map.of("player", display));
            return;
        }

        // Examples: no amount passes 0 on; "abc" becomes -1 and, like "0" or "-5", yields the
        // usage message; "16" sends 16.
        int amount = 0;
        // Without an amount, 0 is passed on and the gift logic decides
        if (!amountText.isEmpty()) {
            try {
                amount = Integer.parseInt(amountText);
            } catch (NumberFormatException e) {
                amount = -1;
            }
            if (amount <= 0) {
                plugin.message(player, "usage-send");
                return;
            }
        }
        plugin.gifts().send(player, theirs, display, amount);
    }

    private void list(Player player) {
        Set<UUID> friends = plugin.store().friendsOf(player.getUniqueId());
        if (friends.isEmpty()) {
            plugin.message(player, "list-empty");
            return;
        }
        plugin.message(player, "list-header", Map.of("count", String.valueOf(friends.size())));
        for (UUID friend : friends) {
            boolean online = Bukkit.getPlayer(friend) != null;
            plugin.message(player, online ? "list-entry-online" : "list-entry-offline",
                    Map.of("player", plugin.store().name(friend)));
        }
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        if (args.length == 1) {
            List<String> actions = new ArrayList<>(List.of("add", "accept", "deny", "remove", "list", "gifts"));
            // "send" only when gifts are enabled and the sender has the permission
            if (plugin.gifts().enabled() && sender.hasPermission("skfriends.send")) actions.add("send");
            // reload is offered to every sender; the permission is checked only when it runs.
            actions.add("reload");
            return filter(actions, args[0]);
        }
        // `/friend send <player> <amount>` - offers the amounts for the item in hand
        if (args.length == 3 && args[0].equalsIgnoreCase("send") && sender instanceof Player p) {
            return filter(Gifts.amounts(p.getInventory().getItemInMainHand()), args[2]);
        }
        // Any other argument position, or a sender that is not a player, gets no suggestions.
        if (args.length != 2 || !(sender instanceof Player player)) return List.of();

        List<String> names = new ArrayList<>();
        switch (args[0].toLowerCase(Locale.ROOT)) {
            case "add" -> {
                for (Player other : Bukkit.getOnlinePlayers()) {
                    // The sender himself is never offered as a target.
                    if (other.equals(player)) continue;
                    if (Players.canSee(player, other)) names.add(other.getName());
                }
            }
            case "accept", "deny" -> {
                // Offers the people who sent this player requests, by last known name, or by short
                // UUID when no name is known.
                Set<UUID> waiting = plugin.requests().get(player.getUniqueId());
                if (waiting != null) {
                    for (UUID id : waiting) names.add(plugin.store().name(id));
                }
            }
            case "remove", "send" -> {
                for (UUID id : plugin.store().friendsOf(player.getUniqueId())) {
                    names.add(plugin.store().name(id));
                }
            }
            default -> {
            }
        }
        // Suggestions are filtered against the second argument the sender has typed so far.
        return filter(names, args[1]);
    }

    /**
     * Case-insensitive prefix match that keeps each option's own casing; an empty typed string
     * matches every option.
     */
    private static List<String> filter(List<String> options, String typed) {
        List<String> matches = new ArrayList<>();
        String prefix = typed.toLowerCase(Locale.ROOT);
        for (String option : options) {
            if (option.toLowerCase(Locale.ROOT).startsWith(prefix)) matches.add(option);
        }
        return matches;
    }
}
