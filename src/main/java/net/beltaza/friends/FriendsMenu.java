/*
 * Shows the viewer's friends in a chest menu, one page at a time. sorted() orders friends with
 * online players first, each group by name. draw() fills the slots marked 'f' in the layout with
 * that page's slice and records which slot holds which friend. A shift-click on a friend removes
 * him and redraws the menu. Layout slots bound to "previous" and "next" open a new menu for the
 * adjacent page, and "close" closes it.
 */
package net.beltaza.friends;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.beltaza.friends.lib.gui.ItemSpec;
import net.beltaza.friends.lib.gui.Menu;
import net.beltaza.friends.lib.gui.MenuConfig;
import net.beltaza.friends.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

/** The friend list as a paged chest menu. */
public final class FriendsMenu extends Menu {

    private final FriendsPlugin plugin;
    private final MenuConfig config;
    /**
     * Clamped to zero or more in the constructor; shown to players one-based.
     */
    private final int page;

    /** Which slot shows which friend, so a click can be mapped back to the friend. */
    private final Map<Integer, UUID> shown = new HashMap<>();

    public FriendsMenu(Player player, FriendsPlugin plugin, int page) {
        super(player);
        this.plugin = plugin;
        this.config = plugin.menuConfig();
        this.page = Math.max(0, page);
    }

    /** Online friends first, each group sorted by name. */
    private List<UUID> sorted() {
        // Online status is read live on every call, so the order can change between redraws.
        List<UUID> online = new ArrayList<>();
        List<UUID> offline = new ArrayList<>();
        for (UUID friend : plugin.store().friendsOf(viewer.getUniqueId())) {
            (Bukkit.getPlayer(friend) != null ? online : offline).add(friend);
        }
        Comparator<UUID> byName = (a, b) -> plugin.store().name(a)
                .compareToIgnoreCase(plugin.store().name(b));
        online.sort(byName);
        offline.sort(byName);
        online.addAll(offline);
        return online;
    }

    private Map<String, String> values() {
        List<UUID> all = sorted();
        int onlineCount = 0;
        // A second pass counts online friends for the {online} placeholder.
        for (UUID id : all) if (Bukkit.getPlayer(id) != null) onlineCount++;

        Map<String, String> values = new HashMap<>();
        values.put("player", viewer.getName());
        values.put("count", String.valueOf(all.size()));
        values.put("online", String.valueOf(onlineCount));
        // Page index is zero-based inside the code and one-based in texts.
        values.put("page", String.valueOf(page + 1));
        values.put("max", String.valueOf(plugin.maxFriends()));
        return values;
    }

    @Override
    protected String title() {
        return Text.apply(config.title(), values());
    }

    @Override
    protected int rows() {
        return config.rows();
    }

    @Override
    protected void draw() {
        Map<String, String> values = values();
        config.render(getInventory(), values, 'f');

        // Cleared first so that slots from a previous draw never map back to a friend who moved or
        // was removed.
        shown.clear();
        ItemSpec template = config.item("friend");
        List<Integer> slots = config.layout().slotsOf('f');
        List<UUID> all = sorted();

        // Example: 7 friend slots on page 2 start at index 14 and show friends 14 to 20; slots
        // past the end of the list, or every slot when no "friend" item is configured, are
        // emptied.
        int from = page * slots.size();
        for (int i = 0; i < slots.size(); i++) {
            int index = from + i;
            int slot = slots.get(i);
            if (index >= all.size() || template == null) {
                getInventory().setItem(slot, null);
                continue;
            }

            UUID friend = all.get(index);
            Player online = Bukkit.getPlayer(friend);

            Map<String, String> placeholders = new HashMap<>(values);
            placeholders.put("name", plugin.store().name(friend));
            placeholders.put("status", plugin.status(online != null));

            ItemStack head = template.build(placeholders, plugin.skins().get(plugin.store().name(friend), viewer));
            getInventory().setItem(slot, head);
            shown.put(slot, friend);
        }
    }

    @Override
    protected void onClick(InventoryClickEvent event) {
        // Only clicks in the menu itself count.
        if (!clickedTopInventory(event)) return;

        int slot = event.getSlot();
        UUID friend = shown.get(slot);
        // Only a shift-click on a friend does anything; any click on a friend slot returns here,
        // so it never triggers a layout action.
        if (friend != null) {
            // Shift-click on a friend removes him
            if (event.isShiftClick()
                    && plugin.store().remove(viewer.getUniqueId(), friend)) {
                plugin.message(viewer, "removed", Map.of("player", plugin.store().name(friend)));
                Player online = Bukkit.getPlayer(friend);
                if (online != null) {
                    plugin.tell(online, "removed-other", Map.of("player", viewer.getName()));
                }
                // Redraws so the removed friend disappears and the counts update.
                refresh();
            }
            return;
        }

        String action = config.actionAt(slot);
        if (action == null) return;

        switch (action) {
            case "close" -> viewer.closeInventory();
            case "previous" -> {
                // On the first page "previous" does nothing.
                if (page > 0) new FriendsMenu(viewer, plugin, page - 1).open();
            }
            case "next" -> {
                // Math.max keeps the size at least 1 when the layout has no friend slots. Example:
                // 7 slots and 14 friends on page 1 gives 2*7 = 14, not less than 14, so no next
                // page opens.
                int size = Math.max(1, config.layout().slotsOf('f').size());
                if ((page + 1) * size < sorted().size()) {
                    new FriendsMenu(viewer, plugin, page + 1).open();
                }
            }
            default -> {
            }
        }
    }
}
