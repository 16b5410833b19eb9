/* Stand-in for the Bukkit API, written for this project: a player's profile with its textures. */
package org.bukkit.profile;

import java.util.concurrent.CompletableFuture;

public interface PlayerProfile {

    PlayerTextures getTextures();

    void setTextures(PlayerTextures textures);

    CompletableFuture<PlayerProfile> update();
}
