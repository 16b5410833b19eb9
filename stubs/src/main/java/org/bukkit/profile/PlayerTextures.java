/* Stand-in for the Bukkit API, written for this project. */
package org.bukkit.profile;

import java.net.URL;

public interface PlayerTextures {

    URL getSkin();

    void setSkin(URL skin);
}
