/*
 * Reacts to joins and quits. On join it stores the player's current name, tells each online friend
 * if join notices are enabled, sends one summary of friends already online, and then hands the
 * player to the gift logic. On quit the gift logic runs first, then online friends are told if
 * quit notices are enabled.
 */
package net.beltaza.friends;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;

/** Join and quit notifications for friends, and gift handling on join and quit. */
final class FriendsListener implements Listener {

    private final FriendsPlugin plugin;

    FriendsListener(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();

        // Remember the current name so friends can find this player while he is offline.
        plugin.store().remember(player.getUniqueId(), player.getName());

        // The list is built even when join notices are off, so the summary works on its own.
        List<String> online = new ArrayList<>();
        for (UUID id : plugin.store().friendsOf(player.getUniqueId())) {
            Player friend = Bukkit.getPlayer(id);
            if (friend == null) continue;
            online.add(friend.getName());
            // The notice is checked per friend, but the friend is still added to the summary list
            // either way.
            if (plugin.notifyJoin()) {
                plugin.tell(friend, "friend-online", Map.of("player", player.getName()));
            }
        }

        // One summary message listing the friends that are already online.
        if (plugin.summaryOnJoin() && !online.isEmpty()) {
            // Example: friends Alex and Sam online gives count "2" and list "Alex, Sam".
            plugin.message(player, "summary-on-join", Map.of(
                    "count", String.valueOf(online.size()),
                    "list", String.join(", ", online)));
        }

        // Hand over pending gifts
        plugin.gifts().onJoin(player);
    }

    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        // Gift handling runs before the notifyQuit check, so it happens even when quit notices are
        // off.
        plugin.gifts().onQuit(event.getPlayer());

        if (!plugin.notifyQuit()) return;

        Player player = event.getPlayer();
        for (UUID id : plugin.store().friendsOf(player.getUniqueId())) {
            Player friend = Bukkit.getPlayer(id);
            if (friend != null) {
                plugin.tell(friend, "friend-offline", Map.of("player", player.getName()));
            }
        }
    }
}
