/*
 * Finds skin texture URLs by player name without making the caller wait. get answers from the
 * caches or starts one background lookup per lower-cased name. resolve tries the Bukkit profile
 * first and the Mojang web API second, stores a URL in done or a failure time in failedAt, and
 * clears pending. After a success it schedules a menu refresh for the reader. The three concurrent
 * maps are shared between the calling thread and the async tasks.
 */
package net.beltaza.friends;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.beltaza.friends.lib.platform.Scheduler;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.bukkit.profile.PlayerProfile;

final class Skins {

    /**
     * 5 * 60 * 1000 = 300000 ms, so a failed name is not looked up again for five minutes.
     */
    private static final long RETRY_MS = 5 * 60 * 1000L;

    private final FriendsPlugin plugin;
    /**
     * Lower-case names mapped to found URLs; this class never removes entries, so a found skin is
     * not fetched again.
     */
    private final Map<String, String> done = new ConcurrentHashMap<>();
    /** Lower-case names mapped to the time their last lookup failed. */
    private final Map<String, Long> failedAt = new ConcurrentHashMap<>();
    /**
     * Names with a lookup in flight; the return value of add is what prevents duplicate tasks.
     */
    private final Set<String> pending = ConcurrentHashMap.newKeySet();

    Skins(FriendsPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * The skin url for {@code name}, or null while we're still looking. {@code reader}
     * gets a menu refresh once we know.
     */
    String get(String name, Player reader) {
        // The key ignores case, so "Steve" and "steve" share one entry, while the lookup itself
        // still uses the name as given.
        String key = name.toLowerCase(Locale.ROOT);
        String cached = done.get(key);
        if (cached != null) {
            return cached;
        }
        Long failed = failedAt.get(key);
        // Example: a failure at 1000 ms and a call at 200000 ms gives 199000 < 300000, so the
        // result is null with no retry; from 301000 ms on, a new lookup starts.
        if (failed != null && System.currentTimeMillis() - failed < RETRY_MS) {
            return null;
        }
        // add on the concurrent set is atomic, so only the caller that inserted the key starts a
        // task.
        if (!pending.add(key)) {
            return null; // already fetching
        }

        // The caller gets null now and learns the URL through the later menu refresh.
        Scheduler.async(plugin, () -> resolve(key, name, reader));
        return null;
    }

    private void resolve(String key, String name, Player reader) {
        String url = null;
        String why = null;
        try {
            url = viaBukkit(name);
        } catch (Exception e) {
            why = "bukkit: " + e;
        }
        // Mojang is asked only when Bukkit threw or had no skin.
        if (url == null) {
            try {
                url = viaMojang(name);
            } catch (Exception e) {
                // Example of a message that collects both errors: "bukkit: X; mojang: Y".
                why = (why == null ? "" : why + "; ") + "mojang: " + e;
            }
        }
        // Cleared whether or not a URL was found, so a later get may start again once the retry
        // window allows it.
        pending.remove(key);

        // A null url with a null why means both sources answered without error but found nothing.
        if (url == null) {
            failedAt.put(key, System.currentTimeMillis());
            plugin.getLogger()
                    .warning("No skin for '" + name + "'" + (why == null ? " - Mojang knows no such name." : " - " + why));
            return;
        }
        done.put(key, url);
        // Der Nachlader laeuft beim Leser und tut nichts, wenn der nicht mehr online ist.
        Scheduler.atEntity(plugin, reader, () -> {
            // Only a reader whose open top inventory belongs to a FriendsMenu is refreshed; any
            // other open inventory is left alone.
            if (reader.isOnline() && reader.getOpenInventory().getTopInventory().getHolder() instanceof FriendsMenu menu) {
                menu.refresh();
            }
        });
    }

    // ------------------------------------------------------------ where the textures come from

    private static String viaBukkit(String name) throws Exception {
        // Waits at most 8 seconds for the profile; a timeout throws and counts as a Bukkit
        // failure.
        PlayerProfile profile = Bukkit.createPlayerProfile(name).update().get(8, TimeUnit.SECONDS);
        URL skin = profile == null ? null : profile.getTextures().getSkin();
        return skin == null ? null : skin.toString();
    }

    private static String viaMojang(String name) throws Exception {
        // The first request maps the name to its id; a non-200 reply makes fetch return null,
        // which between passes on as null.
        String id = between(fetch("https://api.mojang.com/users/profiles/minecraft/" + name), "\"id\"");
        if (id == null) {
            return null; // unknown name
        }
        String profile = fetch("https://sessionserver.mojang.com/session/minecraft/profile/" + id);
        // The skin URL is hidden twice - base64 in the JSON, the URL in that.
        String encoded = between(profile, "\"value\"");
        if (encoded == null) {
            return null;
        }
        // The Base64 value decodes to a second JSON text, and the skin url is read from that text.
        String decoded = new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8);
        return between(decoded, "\"url\"");
    }

    /** The string following a key in JSON. Fixed structure, no parser needed. */
    private static String between(String json, String key) {
        if (json == null) {
            return null;
        }
        // Example: in {"id":"abc","name":"x"}, the key "\"id\"" is at 1, the colon at 5, the
        // opening quote at 6 and the closing quote at 10, so the result is abc; only the first
        // occurrence of the key counts.
        int at = json.indexOf(key);
        if (at < 0) {
            return null;
        }
        int colon = json.indexOf(':', at);
        int open = json.indexOf('"', colon + 1);
        int close = json.indexOf('"', open + 1);
        return open < 0 || close < 0 ? null : json.substring(open + 1, close);
    }

    private static String fetch(String url) throws Exception {
        HttpURLConnection http = (HttpURLConnection) URI.create(url).toURL().openConnection();
        http.setConnectTimeout(5000);
        http.setReadTimeout(5000);
        http.setRequestProperty("User-Agent", "SKFriends");
        try {
            // Any status other than 200 returns null instead of throwing, so an unknown name ends
            // as "no such name".
            if (http.getResponseCode() != 200) {
                return null;
            }
            try (InputStream in = http.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } finally {
            // Runs on both the success path and the null path, releasing the connection either
            // way.
            http.disconnect();
        }
    }
}
