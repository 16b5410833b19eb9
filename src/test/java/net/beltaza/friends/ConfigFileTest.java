/*
 * Checks what ConfigFile does to a plug-in folder when it loads settings.yml. Each test writes its
 * own starting files into a temporary folder and calls settings() to load them, then checks both
 * the values read and the text left on disk. The three cases are an old flat settings.yml being
 * moved, new default keys being added to an owner's file, and a file with a YAML error being left
 * alone.
 */
package net.beltaza.friends;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;

import net.beltaza.friends.lib.config.ConfigFile;

import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInfo;
import org.junit.jupiter.api.io.TempDir;

/** ConfigFile on the shipped settings.yml, with a plug-in of its own name per test, as on a fresh server. */
class ConfigFileTest {

    @TempDir
    File folder;
    /**
     * JavaPlugin is abstract, so an empty anonymous subclass is used; it gets its name and folder
     * later, in settings().
     */
    private final JavaPlugin plugin = new JavaPlugin() {
    };

    /**
     * Parent folders are created so nested paths such as lang/EN/settings.yml can be written. The
     * text is returned so a test can later check that the file is unchanged.
     */
    private String write(String path, String text) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return text;
    }

    private String read(String path) throws Exception {
        return Files.readString(new File(folder, path).toPath());
    }

    private ConfigFile settings(TestInfo test) {
        // The plug-in is initialised on the temporary folder, so every file ConfigFile reads or
        // writes lands there.
        plugin.init(new PluginDescriptionFile(test.getDisplayName(), "1", null), folder, getClass().getClassLoader());
        return new ConfigFile(plugin, "settings.yml").load(true);
    }

    @Test
    void anOldFlatFileMovesToEnglishAndItsLanguageIsKept(TestInfo test) throws Exception {
        // An old flat file: config.yml gets the language upper-cased as DE, and the owner's
        // settings move to lang/EN. DE then becomes the real path, so the prefix read is the
        // shipped default rather than 'mine'.
        write("settings.yml", "language: de\nprefix: 'mine'\n");
        ConfigFile settings = settings(test);
        assertTrue(read("config.yml").contains("\nlanguage: DE\n"));
        assertFalse(new File(folder, "settings.yml").exists());
        assertTrue(read("lang/EN/settings.yml").contains("prefix: 'mine'"));
        assertEquals("lang/DE/settings.yml", settings.realPath());
        assertEquals("&8[&bFriends&8] &7", settings.yaml().getString("prefix"));
    }

    @Test
    void newKeysArriveWithTheirComments(TestInfo test) throws Exception {
        // Only prefix is set here, so max-friends must come from the defaults as 50, with its
        // comment line written above it.
        write("lang/EN/settings.yml", "prefix: mine\n");
        assertEquals(50, settings(test).yaml().getInt("max-friends"));
        String text = read("lang/EN/settings.yml");
        assertTrue(text.contains("prefix: mine"), text);
        assertTrue(text.contains("#  How many friends one player may have.\nmax-friends: 50"), text);
    }

    @Test
    void aFileWithAYamlErrorIsLeftAlone(TestInfo test) throws Exception {
        // On the broken file, defaults are served and the file stays byte for byte the same; once
        // it is valid, the next load reads the owner's value and adds the missing keys.
        String broken = write("lang/EN/settings.yml", "prefix: [mine\n");
        ConfigFile settings = settings(test);
        assertEquals("&8[&bFriends&8] &7", settings.yaml().getString("prefix"));
        assertEquals(broken, read("lang/EN/settings.yml"));
        write("lang/EN/settings.yml", "prefix: mine\n");
        assertEquals("mine", settings.load(true).yaml().getString("prefix"));
        assertTrue(read("lang/EN/settings.yml").contains("max-friends: 50"));
    }
}
