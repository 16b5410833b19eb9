/*
 * Items that players send their friends. A gift leaves the sender's hand at once and waits for the
 * recipient until he claims it with /friend gifts. Waiting gifts are kept in memory and in the
 * "gifts" namespace of the store's back end, a row per recipient whose "items" field holds the
 * ItemCodec texts joined by commas. Rows go through the store's writer thread, behind the friend
 * rows: a gift for an offline player is written at once, an online player's row when he quits,
 * and save() writes whatever is left when the plugin stops.
 */
package net.beltaza.friends;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;

/** Gifts between friends. */
final class Gifts {

    private static final String NS = "gifts";

    private final FriendsPlugin plugin;
    private final FriendStore store;
    /** Waiting gifts per recipient, oldest first. */
    private final Map<UUID, List<ItemStack>> waiting = new HashMap<>();
    /** Recipients whose row changed since it was last written. */
    private final Set<UUID> unsaved = new LinkedHashSet<>();

    Gifts(FriendsPlugin plugin, FriendStore store) {
        this.plugin = plugin;
        this.store = store;
        for (Map.Entry<String, Map<String, Object>> row : store.storage().readAll(NS).entrySet()) {
            List<ItemStack> items = new ArrayList<>();
            String raw = (String) row.getValue().get("items");
            for (String entry : raw == null || raw.isEmpty() ? new String[0] : raw.split(",")) {
                ItemStack item = ItemCodec.decode(entry);
                if (item != null) items.add(item);
                else plugin.getLogger().warning("Skipped a gift for " + row.getKey() + " that could not be read.");
            }
            if (!items.isEmpty()) waiting.put(UUID.fromString(row.getKey()), items);
        }
    }

    boolean enabled() {
        return plugin.config().yaml().getBoolean("gifts.enabled");
    }

    /** Sends {@code amount} of the item in hand, or the whole stack for 0, to {@code to}. */
    void send(Player sender, UUID to, String display, int amount) {
        ItemStack hand = sender.getInventory().getItemInMainHand();
        if (hand.getType() == Material.AIR) {
            plugin.message(sender, "send-empty-hand");
            return;
        }
        int count = amount == 0 ? hand.getAmount() : amount;
        if (count > hand.getAmount()) {
            plugin.message(sender, "send-not-enough", Map.of("amount", String.valueOf(hand.getAmount())));
            return;
        }

        ItemStack gift = hand.clone();
        gift.setAmount(count);
        hand.setAmount(hand.getAmount() - count);
        sender.getInventory().setItemInMainHand(hand.getAmount() > 0 ? hand : null);

        waiting.computeIfAbsent(to, id -> new ArrayList<>()).add(gift);
        Player online = Bukkit.getPlayer(to);
        if (online == null) write(to);
        else unsaved.add(to);

        plugin.message(sender, "gift-sent", Map.of("player", display, "amount", String.valueOf(count),
                "item", gift.getType().name().toLowerCase(Locale.ROOT).replace('_', ' ')));
        if (online != null) plugin.tell(online, "gift-received", Map.of("player", sender.getName()));
    }

    /** Hands over every waiting gift that fits; the rest keeps waiting. */
    void deliver(Player player, boolean asked) {
        List<ItemStack> items = waiting.getOrDefault(player.getUniqueId(), List.of());
        if (items.isEmpty()) {
            if (asked) plugin.message(player, "no-gifts");
            return;
        }
        int handed = 0;
        for (Iterator<ItemStack> it = items.iterator(); it.hasNext();) {
            ItemStack gift = it.next();
            ItemStack rest = player.getInventory().addItem(gift.clone()).get(0);
            if (rest == null || rest.getAmount() < gift.getAmount()) handed++;
            if (rest == null) it.remove();
            else gift.setAmount(rest.getAmount());
        }
        if (handed > 0) {
            unsaved.add(player.getUniqueId());
            plugin.message(player, "gifts-claimed", Map.of("count", String.valueOf(handed)));
        }
        if (!items.isEmpty()) plugin.message(player, "gifts-full");
    }

    void onJoin(Player player) {
        List<ItemStack> items = waiting.getOrDefault(player.getUniqueId(), List.of());
        if (!items.isEmpty()) {
            plugin.message(player, "gifts-waiting", Map.of("count", String.valueOf(items.size())));
        }
    }

    void onQuit(Player player) {
        if (unsaved.contains(player.getUniqueId())) write(player.getUniqueId());
    }

    /** Writes every row not yet written, on the calling thread. */
    void save() {
        for (UUID player : unsaved) store.storage().write(NS, player.toString(), row(player));
        unsaved.clear();
        store.storage().flush();
    }

    /** What {@code /friend send <player> <amount>} offers: 1, half and the whole stack. */
    static List<String> amounts(ItemStack item) {
        if (item == null || item.getType() == Material.AIR) return List.of();
        Set<String> amounts = new LinkedHashSet<>(List.of("1", String.valueOf(Math.max(1, item.getAmount() / 2)),
                String.valueOf(item.getAmount())));
        return new ArrayList<>(amounts);
    }

    /** Queues one recipient's row on the store's writer, so it stays in order with the friend rows. */
    private void write(UUID player) {
        unsaved.remove(player);
        Map<String, Object> row = row(player);
        store.writer().execute(() -> {
            try {
                store.storage().write(NS, player.toString(), row);
                store.storage().flush();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Could not save gifts of " + player + ": " + e.getMessage());
            }
        });
    }

    /** The row as it stands now, built on the calling thread. */
    private Map<String, Object> row(UUID player) {
        List<String> items = new ArrayList<>();
        for (ItemStack item : waiting.getOrDefault(player, List.of())) items.add(ItemCodec.encode(item));
        return Map.of("items", String.join(",", items));
    }
}
