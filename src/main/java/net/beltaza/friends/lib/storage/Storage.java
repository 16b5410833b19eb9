/*
 * The back end for plugin data: rows of fields, grouped in namespaces, kept in data.yml in the
 * plugin folder with a section per namespace and a row per key. All methods are synchronized,
 * because the writer thread writes while the server thread may read.
 */
package net.beltaza.friends.lib.storage;

import java.util.LinkedHashMap;
import java.util.Map;

import net.beltaza.friends.lib.config.ConfigFile;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.plugin.Plugin;

/** Rows of plugin data in data.yml. */
public final class Storage {

    private final ConfigFile file;

    public Storage(Plugin plugin) {
        this.file = ConfigFile.shared(plugin, "data.yml").load(false);
    }

    /** Every row of a namespace, key -> fields. */
    public synchronized Map<String, Map<String, Object>> readAll(String namespace) {
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        ConfigurationSection section = file.yaml().getConfigurationSection(namespace);
        if (section == null) return rows;
        for (String key : section.getKeys(false)) {
            ConfigurationSection row = section.getConfigurationSection(key);
            if (row != null) rows.put(key, row.getValues(false));
        }
        return rows;
    }

    /** Replaces one row. */
    public synchronized void write(String namespace, String key, Map<String, Object> fields) {
        file.yaml().set(namespace + "." + key, fields);
    }

    /** Puts what was written on disk. */
    public synchronized void flush() {
        file.save();
    }

    /** Ends the back end, with what is left put on disk. */
    public void close() {
        flush();
    }
}
