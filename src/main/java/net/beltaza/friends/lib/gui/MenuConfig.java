/*
 * One menu file: a title, a layout of up to six rows of nine characters, and items keyed by the
 * layout character they fill (or by a name the menu asks for, such as "friend"). The layout and
 * items blocks belong to the owner, so new defaults never merge into them once set.
 */
package net.beltaza.friends.lib.gui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.beltaza.friends.lib.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.Plugin;

/** A menu's title, layout and items, read from its file. */
public final class MenuConfig {

    private final String title;
    private final Layout layout;
    private final Map<String, ItemSpec> items = new HashMap<>();

    public MenuConfig(Plugin plugin, String path) {
        YamlConfiguration yaml = new ConfigFile(plugin, path).load(true, "layout", "items").yaml();
        this.title = yaml.getString("title", "");
        this.layout = new Layout(yaml.getStringList("layout"));
        ConfigurationSection section = yaml.getConfigurationSection("items");
        if (section != null) {
            for (String name : section.getKeys(false)) {
                items.put(name, new ItemSpec(section.getConfigurationSection(name)));
            }
        }
    }

    public String title() {
        return title;
    }

    public int rows() {
        return layout.rows.size();
    }

    public Layout layout() {
        return layout;
    }

    /** The item of that name, or null when the file has none. */
    public ItemSpec item(String name) {
        return items.get(name);
    }

    /** The action of the layout item in that slot, or null. */
    public String actionAt(int slot) {
        ItemSpec item = items.get(String.valueOf(layout.charAt(slot)));
        return item == null ? null : item.action();
    }

    /** Puts every layout item into its slots; the slots of {@code skip} are left to the caller. */
    public void render(Inventory inventory, Map<String, String> values, char skip) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            char symbol = layout.charAt(slot);
            if (symbol == skip) continue;
            ItemSpec item = items.get(String.valueOf(symbol));
            inventory.setItem(slot, item == null ? null : item.build(values, null));
        }
    }

    /** The rows of the layout, nine slots each. */
    public static final class Layout {

        private final List<String> rows;

        Layout(List<String> rows) {
            this.rows = rows;
        }

        /** The slots that hold that character, in order. */
        public List<Integer> slotsOf(char symbol) {
            List<Integer> slots = new ArrayList<>();
            for (int slot = 0; slot < rows.size() * 9; slot++) {
                if (charAt(slot) == symbol) slots.add(slot);
            }
            return slots;
        }

        /** The character in that slot; a short row is filled with spaces. */
        char charAt(int slot) {
            String row = rows.get(slot / 9);
            return slot % 9 < row.length() ? row.charAt(slot % 9) : ' ';
        }
    }
}
