/*
 * One item of a menu file: material, amount, name, lore and an optional action. build() makes the
 * ItemStack with the values filled in and the colours turned; a skin URL dresses a player head.
 */
package net.beltaza.friends.lib.gui;

import java.net.MalformedURLException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.beltaza.friends.lib.text.Text;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

/** A configured menu item. */
public final class ItemSpec {

    private final Material material;
    private final int amount;
    private final String name;
    private final List<String> lore;
    private final String action;

    /** An unknown material throws, so a broken menu file shows at load. */
    ItemSpec(ConfigurationSection section) {
        this.material = Material.valueOf(section.getString("material", "").toUpperCase(Locale.ROOT));
        this.amount = section.getInt("amount", 1);
        this.name = section.getString("name", "");
        this.lore = section.getStringList("lore");
        this.action = section.getString("action");
    }

    /** What a click on this item does, or null. */
    String action() {
        return action;
    }

    public ItemStack build(Map<String, String> values, String skinUrl) {
        ItemStack item = new ItemStack(material, amount);
        ItemMeta meta = item.getItemMeta();
        meta.setDisplayName(Text.chat(Text.apply(name, values)));
        List<String> lines = new ArrayList<>();
        for (String line : lore) lines.add(Text.chat(Text.apply(line, values)));
        meta.setLore(lines);
        if (skinUrl != null && meta instanceof SkullMeta skull) {
            PlayerProfile profile = Bukkit.createPlayerProfile(
                    UUID.nameUUIDFromBytes(skinUrl.getBytes(StandardCharsets.UTF_8)));
            PlayerTextures textures = profile.getTextures();
            try {
                textures.setSkin(URI.create(skinUrl).toURL());
            } catch (MalformedURLException e) {
                throw new IllegalArgumentException(e);
            }
            profile.setTextures(textures);
            skull.setOwnerProfile(profile);
        }
        item.setItemMeta(meta);
        return item;
    }
}
