/* Stand-in for the Bukkit API, written for this project: ConfigurationSection (a class here, not an interface). */
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A section of a configuration: keys in insertion (file) order, each holding a plain value
 * or a nested section. Paths are dotted ("a.b.c") and relative to this section.
 * Comments are kept in one map at the root, keyed by the full path from the root.
 */
public class ConfigurationSection {

    private final Map<String, Object> map = new LinkedHashMap<>();
    private final ConfigurationSection root;
    /** Path of this section from the root; "" for the root. */
    private final String fullPath;
    /** Comment lines by full path; only the root's is used. */
    private final Map<String, List<String>> comments = new HashMap<>();

    /** Creates a root section. */
    protected ConfigurationSection() {
        this.root = this;
        this.fullPath = "";
    }

    private ConfigurationSection(ConfigurationSection parent, String key) {
        this.root = parent.root;
        this.fullPath = parent.fullPath.isEmpty() ? key : parent.fullPath + "." + key;
    }

    /** Removes all keys and (on the root) all comments. */
    protected void clear() {
        map.clear();
        comments.clear();
    }

    /** Keys in insertion order; with deep, also every nested path, parents before their children. */
    public Set<String> getKeys(boolean deep) {
        Set<String> keys = new LinkedHashSet<>();
        addKeys(keys, "", deep);
        return keys;
    }

    private void addKeys(Set<String> keys, String prefix, boolean deep) {
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            keys.add(prefix + entry.getKey());
            if (deep && entry.getValue() instanceof ConfigurationSection section) {
                section.addKeys(keys, prefix + entry.getKey() + ".", true);
            }
        }
    }

    /** Key to value; a nested section is given as its ConfigurationSection. */
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (String key : getKeys(deep)) {
            values.put(key, get(key));
        }
        return values;
    }

    public boolean contains(String path) {
        return get(path) != null;
    }

    public boolean isConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection;
    }

    /** The value or section at the path, or null. */
    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return map.get(path);
        }
        Object child = map.get(path.substring(0, dot));
        return child instanceof ConfigurationSection section ? section.get(path.substring(dot + 1)) : null;
    }

    public ConfigurationSection getConfigurationSection(String path) {
        return get(path) instanceof ConfigurationSection section ? section : null;
    }

    /**
     * Sets the value at the path, creating missing parent sections. A Map or a
     * ConfigurationSection becomes a (copied) section; null removes the key.
     */
    public void set(String path, Object value) {
        int dot = path.indexOf('.');
        if (dot >= 0) {
            String key = path.substring(0, dot);
            Object child = map.get(key);
            if (!(child instanceof ConfigurationSection)) {
                if (value == null) {
                    return;
                }
                child = new ConfigurationSection(this, key);
                map.put(key, child);
            }
            ((ConfigurationSection) child).set(path.substring(dot + 1), value);
        } else if (value == null) {
            map.remove(path);
        } else if (value instanceof Map<?, ?> values) {
            ConfigurationSection section = new ConfigurationSection(this, path);
            for (Map.Entry<?, ?> entry : values.entrySet()) {
                section.set(entry.getKey().toString(), entry.getValue());
            }
            map.put(path, section);
        } else if (value instanceof ConfigurationSection other) {
            ConfigurationSection section = new ConfigurationSection(this, path);
            for (Map.Entry<String, Object> entry : other.map.entrySet()) {
                section.set(entry.getKey(), entry.getValue());
            }
            map.put(path, section);
        } else {
            map.put(path, value);
        }
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value != null ? value.toString() : def;
    }

    public int getInt(String path) {
        return getInt(path, 0);
    }

    public int getInt(String path, int def) {
        return get(path) instanceof Number number ? number.intValue() : def;
    }

    public boolean getBoolean(String path) {
        return get(path) instanceof Boolean bool && bool;
    }

    /** The list's non-null elements as strings; empty when missing or not a list. */
    public List<String> getStringList(String path) {
        List<String> result = new ArrayList<>();
        if (get(path) instanceof List<?> list) {
            for (Object element : list) {
                if (element != null) {
                    result.add(element.toString());
                }
            }
        }
        return result;
    }

    /** The comment lines above the key (null for a blank line); never null. */
    public List<String> getComments(String path) {
        List<String> lines = root.comments.get(commentKey(path));
        return lines == null ? new ArrayList<>() : new ArrayList<>(lines);
    }

    /** Replaces the comment lines above the key; null clears them. */
    public void setComments(String path, List<String> lines) {
        if (lines == null) {
            root.comments.remove(commentKey(path));
        } else {
            root.comments.put(commentKey(path), new ArrayList<>(lines));
        }
    }

    private String commentKey(String path) {
        return fullPath.isEmpty() ? path : fullPath + "." + path;
    }
}
