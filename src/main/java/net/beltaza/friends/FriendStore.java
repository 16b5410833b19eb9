/*
 * Keeps every player's friend set and last known name in memory and mirrors each change to the
 * "friends" namespace of the Storage back end. load() rebuilds both maps from the back end. add,
 * remove and remember change memory first and then call persist. persist builds one player's row
 * on the calling thread and queues the write on the single writer thread, so writes are stored in
 * the order they were made. A change between two players always persists both rows, because each
 * player owns his own row. shutdown must come last: it drains the writer, runs an optional hook
 * and only then closes the back end.
 */
package net.beltaza.friends;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import net.beltaza.friends.lib.storage.Storage;

import org.bukkit.plugin.Plugin;

/**
 * The friendship data, persisted through the shared {@link Storage}.
 *
 * <p>Friendship is symmetrical, so a pair is always written from *both* sides.
 *
 * <p>All data is kept in memory, so lookups never touch the back end. Writes go through a
 * dedicated {@link #writer writer thread} so they run off the server thread and one at a time.
 */
final class FriendStore {

    /**
     * Namespace in which each player is one row, keyed by his UUID string, with a "name" field and
     * a comma-separated "friends" field.
     */
    private static final String NS = "friends";

    private final Plugin plugin;
    private final Storage storage;

    /**
     * Maps an owner to his friend set. Both the map and the sets are concurrent, so they can be
     * iterated from one thread while another changes them without a
     * ConcurrentModificationException.
     */
    private final Map<UUID, Set<UUID>> friends = new ConcurrentHashMap<>();

    /** Last known name of a player, so friends can be listed while they are offline. */
    private final Map<UUID, String> names = new ConcurrentHashMap<>();

    /** Runs all writes off the server thread and in order. */
    private final ExecutorService writer =
            Executors.newSingleThreadExecutor(r -> new Thread(r, "SKFriends-Save"));

    FriendStore(Plugin plugin, Storage storage) {
        this.plugin = plugin;
        this.storage = storage;
    }

    /** The back end that holds the data. */
    Storage storage() { return storage; }

    /** The single writer thread, shared so that all writes stay in order. */
    ExecutorService writer() { return writer; }

    @SuppressWarnings("unchecked")
    void load() {
        // Both maps are cleared first, so a reload replaces the data instead of merging it and
        // drops players whose rows are gone.
        friends.clear();
        names.clear();

        Map<String, Map<String, Object>> all = storage.readAll(NS);
        for (Map.Entry<String, Map<String, Object>> row : all.entrySet()) {
            UUID owner;
            try {
                // Only rows whose key parses as a UUID are loaded; any other key is skipped whole.
                owner = UUID.fromString(row.getKey());
            } catch (IllegalArgumentException broken) {
                continue;   // an entry that is not a player - skip it
            }

            Map<String, Object> data = row.getValue();
            String name = (String) data.get("name");
            // An empty stored name is not kept, so name() falls back to the short UUID; persist
            // writes "" for players whose name was never seen.
            if (name != null && !name.isEmpty()) names.put(owner, name);

            // Every valid row gets an entry even when its friend list is empty, so such players
            // still count in size().
            Set<UUID> list = ConcurrentHashMap.newKeySet();
            String raw = (String) data.get("friends");
            if (raw != null && !raw.isEmpty()) {
                // Example: "a1..., b2...,,c3..." splits into three UUID strings and one empty
                // string; trim handles the spaces, and the empty or malformed pieces fail parsing
                // and are dropped.
                for (String entry : raw.split(",")) {
                    try {
                        list.add(UUID.fromString(entry.trim()));
                    } catch (IllegalArgumentException ignored) {
                        // malformed entry - skip it
                    }
                }
            }
            friends.put(owner, list);
        }
    }

    /**
     * Counts players with an entry, including those whose set is empty after load or after remove.
     */
    int size() {
        return friends.size();
    }

    /** All friends of a player. Never null - unknown players simply have none. */
    Set<UUID> friendsOf(UUID player) {
        Set<UUID> list = friends.get(player);
        // Returns the stored set itself, not a copy, so callers see later changes; changing it
        // directly would skip persist. For unknown players the result is an immutable empty set.
        return list == null ? Set.of() : list;
    }

    boolean areFriends(UUID one, UUID other) {
        return friendsOf(one).contains(other);
    }

    /** Adds the friendship in *both* directions. */
    void add(UUID one, UUID other) {
        // computeIfAbsent creates a missing set atomically. Adding an existing friend leaves the
        // set unchanged, but both rows are still written again.
        friends.computeIfAbsent(one, id -> ConcurrentHashMap.newKeySet()).add(other);
        friends.computeIfAbsent(other, id -> ConcurrentHashMap.newKeySet()).add(one);
        persist(one);
        persist(other);
    }

    /** Remove both sides. Returns whether a friendship was broken. */
    boolean remove(UUID one, UUID other) {
        Set<UUID> side = friends.get(one);
        Set<UUID> mirror = friends.get(other);
        // Whether a friendship existed is decided from the first player's side only; the mirror
        // side is cleaned either way. Nothing is written when nothing was removed.
        boolean broken = side != null && side.remove(other);
        if (mirror != null) mirror.remove(one);

        if (broken) {
            persist(one);
            persist(other);
        }
        return broken;
    }

    void remember(UUID player, String name) {
        // Map.put returns the previous name, so a write happens only for a new or changed name.
        // Example: on first join put returns null, "Steve".equals(null) is false, and the row is
        // saved; a later join as "Steve" writes nothing.
        if (!name.equals(names.put(player, name))) persist(player);
    }

    /** A name to show for a player, or his short UUID if we have never seen him. */
    String name(UUID player) {
        String name = names.get(player);
        // Example: an unseen player falls back to the first eight characters of his UUID string,
        // the first hex group.
        return name != null ? name : player.toString().substring(0, 8);
    }

    /**
     * Find the UUID of someone we know only by name. The last known name is taken into account,
     * so this also works for players that are currently offline.
     */
    UUID byName(String name) {
        // Linear, case-insensitive scan. If two players share a last known name, whichever entry
        // the map yields first wins.
        for (Map.Entry<UUID, String> entry : names.entrySet()) {
            if (entry.getValue().equalsIgnoreCase(name)) return entry.getKey();
        }
        return null;
    }

    /**
     * The row is built here on the calling thread, so friend changes made later do not alter what
     * this task stores. Several queued writes for one player run in order, and the last one wins.
     */
    private void persist(UUID player) {
        List<String> list = new ArrayList<>();
        for (UUID friend : friendsOf(player)) list.add(friend.toString());

        Map<String, Object> data = new HashMap<>();
        data.put("name", names.getOrDefault(player, ""));
        data.put("friends", String.join(",", list));

        // The snapshot is taken here; the writer thread only stores it
        writer.execute(() -> {
            try {
                storage.write(NS, player.toString(), data);
                // The store is flushed after every single write. A RuntimeException is logged for
                // that player only, and later queued writes still run.
                storage.flush();
            } catch (RuntimeException e) {
                plugin.getLogger().warning("Could not save friends of " + player + ": " + e.getMessage());
            }
        });
    }

    /**
     * Waits for all pending writes, then closes the back end.
     */
    void shutdown() {
        shutdown(null);
    }

    /**
     * Like {@link #shutdown()}, but runs {@code afterFlush} right
     * after all pending writes have finished and before the back end
     * is closed. The gift store uses this to save itself.
     */
    void shutdown(Runnable afterFlush) {
        // After this, the executor rejects new tasks with a RejectedExecutionException, so any
        // persist call that comes later fails instead of queueing.
        writer.shutdown();
        try {
            // give the final saves up to 10s
            if (!writer.awaitTermination(10, TimeUnit.SECONDS)) {
                plugin.getLogger().warning("A pending save did not finish within 10s.");
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and shutdown still goes on to the hook and the
            // close.
            Thread.currentThread().interrupt();
        }
        // Hook failures are logged rather than thrown, so storage.close is always reached.
        if (afterFlush != null) {
            try {
                afterFlush.run();
            } catch (RuntimeException e) {
                plugin.getLogger().log(Level.SEVERE,
                        "Could not finish the gift store on shutdown", e);
            }
        }
        storage.close();
    }
}
