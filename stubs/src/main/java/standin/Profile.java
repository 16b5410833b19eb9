/* Stand-in for the Minecraft server, written for this project: a profile whose update() asks the console's skin table. */
package standin;

import java.io.Serializable;
import java.net.URL;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.bukkit.profile.PlayerProfile;
import org.bukkit.profile.PlayerTextures;

final class Profile implements PlayerProfile, PlayerTextures, Serializable {

    private final String name;
    private final transient Map<String, URL> skins;
    private URL skin;

    Profile(String name, Map<String, URL> skins) {
        this.name = name;
        this.skins = skins;
    }

    @Override
    public PlayerTextures getTextures() {
        return this;
    }

    @Override
    public void setTextures(PlayerTextures textures) {
        skin = textures.getSkin();
    }

    /**
     * Completes at once from the console's skin table, unlike Bukkit, which looks the profile up
     * online.
     */
    @Override
    public CompletableFuture<PlayerProfile> update() {
        Profile found = new Profile(name, skins);
        found.skin = name == null ? null : skins.get(name.toLowerCase(Locale.ROOT));
        return CompletableFuture.completedFuture(found);
    }

    @Override
    public URL getSkin() {
        return skin;
    }

    @Override
    public void setSkin(URL skin) {
        this.skin = skin;
    }
}
