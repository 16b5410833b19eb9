/* Stand-in for the Bukkit API, written for this project: an item's name and lore. */
package org.bukkit.inventory.meta;

import java.io.Serializable;
import java.util.List;

public class ItemMeta implements Serializable, Cloneable {

    private String displayName;
    private List<String> lore;

    public void setDisplayName(String name) {
        this.displayName = name;
    }

    public void setLore(List<String> lore) {
        this.lore = lore == null ? null : List.copyOf(lore);
    }

    @Override
    public ItemMeta clone() {
        try {
            return (ItemMeta) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ItemMeta meta && getClass() == meta.getClass() && toString().equals(meta.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    /** Name and lore as the console shows them. */
    @Override
    public String toString() {
        return (displayName == null ? "" : " \"" + displayName + "\"") + (lore == null || lore.isEmpty() ? "" : " " + lore);
    }
}
