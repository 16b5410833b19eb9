/*
 * Turns an ItemStack into Base64 text and back again. encode prefers the reflected
 * serializeAsBytes method and marks that output with the "p1:" prefix; if the method is absent or
 * fails, it writes with Bukkit's object stream and adds no prefix. decode picks the format by that
 * prefix. Unprefixed text is read as an object stream first and then, as a last try, as raw Paper
 * bytes. Both reflective methods are looked up once at class load, and null means that path is
 * unavailable.
 */
package net.beltaza.friends;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;
import java.util.Base64;

import org.bukkit.Bukkit;
import org.bukkit.inventory.ItemStack;
import org.bukkit.util.io.BukkitObjectInputStream;
import org.bukkit.util.io.BukkitObjectOutputStream;

/** Macht einen Gegenstand zu Text und wieder zurueck. */
final class ItemCodec {

    /**
     * No instances; everything here is static.
     */
    private ItemCodec() {
    }

    // ------------------------------------------------------------ zum Speichern

    private static final Method PAPER_WRITER = findPaperWriter();

    /**
     * A null result marks a server without this method, and encode then goes straight to the
     * object stream.
     */
    private static Method findPaperWriter() {
        try {
            return ItemStack.class.getMethod("serializeAsBytes");
        } catch (NoSuchMethodException error) {
            return null; // Spigot oder Bukkit -> Paper-Aufruf entfaellt
        }
    }

    /**
     * Ein {@link ItemStack} wird zu Text. Auf Paper der eigene Byte-Weg, sonst
     * Bukkits Objektstrom. Scheitert beides, gibt es einen Fehler - leeren
     * Text gibt es nie.
     */
    static String encode(ItemStack stack) {
        // The prefix lets decode tell this format apart from object-stream text without having to
        // attempt both.
        if (PAPER_WRITER != null) {
            try {
                // Any reflective or runtime failure here is swallowed and falls through to the
                // object stream instead of propagating.
                byte[] bytes = (byte[]) PAPER_WRITER.invoke(stack);
                return PAPER_PREFIX + Base64.getEncoder().encodeToString(bytes);
            } catch (ReflectiveOperationException | RuntimeException ignored) {
                // Paper-Weg gescheitert - Standard ran.
            }
        }

        // The bytes are taken only after try-with-resources has closed the stream, so buffered
        // output is flushed into the array before encoding.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (BukkitObjectOutputStream out = new BukkitObjectOutputStream(bytes)) {
            out.writeObject(stack);
        } catch (Exception e) {
            // Lieber laut scheitern als etwas Unlesbares speichern.
            throw new IllegalStateException(
                    "Gegenstand liess sich nicht speichern: " + stack.getType(), e);
        }
        // This text carries no prefix; decode treats all unprefixed input as this format first.
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    // ------------------------------------------------------------ zum Lesen

    private static final String PAPER_PREFIX = "p1:";

    /**
     * Same single lookup as the writer; when it is null, paper() returns null for every entry.
     */
    private static final Method PAPER_READER = findPaperReader();

    /**
     * Liest, was {@link #encode} geschrieben hat, und versteht noch rohe
     * Paper-Bytes ohne Praefix. {@code null} heisst: Eintrag ist kaputt.
     */
    static ItemStack decode(String data) {
        // Null and empty text count as a broken entry, not as an error.
        if (data == null || data.isEmpty()) {
            return null;
        }

        // Paper-Text erkennt man am Praefix.
        if (data.startsWith(PAPER_PREFIX)) {
            try {
                // The three prefix characters are stripped before Base64 decoding; a prefixed
                // entry never falls back to the object stream.
                return paper(Base64.getDecoder().decode(data.substring(PAPER_PREFIX.length())));
            } catch (IllegalArgumentException broken) {
                return null; // war nie Base64
            }
        }

        // Standard: gilt nur, wenn wirklich ein ItemStack herauskommt.
        byte[] bytes;
        try {
            // If this is not Base64, neither format can apply, so the result is null at once.
            bytes = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException broken) {
            return null;
        }

        try (ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
                BukkitObjectInputStream in = new BukkitObjectInputStream(byteStream)) {
            // Only an actual ItemStack is accepted; any other object or exception falls through to
            // the Paper attempt below.
            Object read = in.readObject();
            if (read instanceof ItemStack stack) {
                return stack;
            }
        } catch (Exception ignored) {
            // Kein Standard-Inhalt - vorsichtshalber noch der Paper-Weg.
        }

        // This covers raw Paper bytes that were stored without the prefix, and it reuses the
        // already decoded array.
        return paper(bytes);
    }

    private static Method findPaperReader() {
        try {
            // Looks up the static byte[] variant, which paper() invokes with a null target.
            return ItemStack.class.getMethod("deserializeBytes", byte[].class);
        } catch (NoSuchMethodException error) {
            return null;
        }
    }

    private static ItemStack paper(byte[] bytes) {
        if (PAPER_READER == null) {
            return null;
        }
        try {
            // The cast to Object passes the array as the single argument instead of spreading it
            // as the varargs array.
            Object result = PAPER_READER.invoke(null, (Object) bytes);
            // A result of any other type counts as unreadable.
            return result instanceof ItemStack stack ? stack : null;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Logs the failure and returns null, so callers handle it like any other broken entry.
            Bukkit.getLogger().warning("[SKFriends] An entry in the old Paper format could not be read: " + e);
            return null;
        }
    }
}
