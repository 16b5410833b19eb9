/* Stand-in for the Bukkit API, written for this project: chat colour codes. */
package org.bukkit;

public final class ChatColor {

    private ChatColor() {
    }

    /** Turns {@code altChar} followed by a colour or format code into the section sign code. */
    public static String translateAlternateColorCodes(char altChar, String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length - 1; i++) {
            if (chars[i] == altChar && "0123456789AaBbCcDdEeFfKkLlMmNnOoRrXx".indexOf(chars[i + 1]) >= 0) {
                chars[i] = '\u00A7';
                chars[i + 1] = Character.toLowerCase(chars[i + 1]);
            }
        }
        return new String(chars);
    }
}
