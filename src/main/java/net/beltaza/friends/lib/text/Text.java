/*
 * Text helpers for messages and menus: apply fills {key} placeholders from a map, chat turns &
 * colour codes into chat colours.
 */
package net.beltaza.friends.lib.text;

import java.util.Map;

import org.bukkit.ChatColor;

/** Placeholders and colour codes. */
public final class Text {

    private Text() {
    }

    /** Replaces every {key} with its value; keys without a value stay as written. */
    public static String apply(String text, Map<String, String> values) {
        for (Map.Entry<String, String> value : values.entrySet()) {
            text = text.replace("{" + value.getKey() + "}", value.getValue());
        }
        return text;
    }

    /** Turns &-codes such as "&a" into chat colours. */
    public static String chat(String text) {
        return ChatColor.translateAlternateColorCodes('&', text);
    }
}
