/* Stand-in for the Minecraft server, written for this project: a player with an offline-mode UUID. */
package standin;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.PlayerInventory;

final class Person implements Player {

    /** Permissions the console set for this player; the rest take their plugin.yml default. */
    final Map<String, Boolean> permissions = new HashMap<>();
    private final StandInServer server;
    private final String name;
    private final UUID id;
    private final PlayerInventory inventory = new PlayerInventory();
    private InventoryView open;
    boolean online;

    Person(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public UUID getUniqueId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isOnline() {
        return online;
    }

    @Override
    public void sendMessage(String message) {
        server.print(name, message);
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.getOrDefault(permission, server.byDefault(permission));
    }

    @Override
    public boolean canSee(Player other) {
        return other.isOnline();
    }

    @Override
    public PlayerInventory getInventory() {
        return inventory;
    }

    @Override
    public InventoryView openInventory(Inventory inventory) {
        return open = new InventoryView(inventory);
    }

    /**
     * No close event is fired here, unlike Bukkit, where closing fires InventoryCloseEvent.
     */
    @Override
    public void closeInventory() {
        open = null;
    }

    /**
     * With no menu open, the top here is the player's own inventory, while Bukkit puts the
     * crafting grid there.
     */
    @Override
    public InventoryView getOpenInventory() {
        return open != null ? open : new InventoryView(inventory);
    }
}
