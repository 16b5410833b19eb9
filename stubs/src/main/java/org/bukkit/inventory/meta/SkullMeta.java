/* Stand-in for the Bukkit API, written for this project: a player head's owner and skin. */
package org.bukkit.inventory.meta;

import org.bukkit.profile.PlayerProfile;

public class SkullMeta extends ItemMeta {

    private PlayerProfile owner;

    public void setOwnerProfile(PlayerProfile profile) {
        this.owner = profile;
    }

    @Override
    public String toString() {
        return super.toString() + (owner == null ? "" : " skin=" + owner.getTextures().getSkin());
    }
}
