/*
 * Checks ItemCodec in two directions. A sword with a display name and lore must encode and decode
 * to a stack whose toString equals the original's. Null, empty, non-Base64 text, Base64 of plain
 * text and a short prefixed entry must all decode to null instead of throwing.
 */
package net.beltaza.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Base64;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.junit.jupiter.api.Test;

class ItemCodecTest {

    @Test
    void roundTrip() {
        ItemStack sword = new ItemStack(Material.DIAMOND_SWORD);
        ItemMeta meta = sword.getItemMeta();
        meta.setDisplayName("Edge");
        meta.setLore(List.of("sharp"));
        sword.setItemMeta(meta);
        assertEquals(sword.toString(), ItemCodec.decode(ItemCodec.encode(sword)).toString());
    }

    @Test
    void brokenEntriesGiveNull() {
        for (String broken : new String[] {null, "", "no base64!", Base64.getEncoder().encodeToString("hello".getBytes()), "p1:AAAA"}) {
            // The broken input is also the failure message, so a failing case names itself.
            assertNull(ItemCodec.decode(broken), broken);
        }
    }
}
