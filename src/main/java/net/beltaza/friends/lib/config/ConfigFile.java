/*
 * Each instance manages one YAML file in a plugin's data folder, either under lang/<language>/ or,
 * through shared, directly in the folder. The language is read once per plugin from config.yml and
 * cached; config.yml is created from the bundled copy or a built-in default when missing, taking
 * over a language from settings.yml. load moves an older flat file into lang/EN, creates a missing
 * file from the best bundled resource, and parses it. On a YAML or IO error it marks the file
 * broken and uses the bundled defaults in memory only. With fillMissing it merges missing keys
 * from the bundled resources and saves at most once per file per run. save refuses broken files.
 * The static sets shared across instances keep warnings and merge saves to once per server run.
 */
package net.beltaza.friends.lib.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.Plugin;

public class ConfigFile {

    /**
     * Die Standardsprache und der Rueckfall, wenn eine Uebersetzung fehlt.
     */
    public static final String DEFAULT_LANGUAGE = "EN";

    /** Die sprachneutrale Datei, in der die Sprache steht. */
    private static final String TOGGLE = "config.yml";

    /**
     * Die gewaehlte Sprache je Plugin, einmal gelesen.
     */
    private static final Map<String, String> LANGUAGES = new ConcurrentHashMap<>();

    /** Jede fehlende Uebersetzung wird nur einmal gemeldet. */
    private static final Set<String> GEWARNT = ConcurrentHashMap.newKeySet();

    /** Alte Dateien, die schon gemeldet wurden - damit es niemand zweimal lesen muss. */
    private static final Set<String> SCHON_GEMELDET = ConcurrentHashMap.newKeySet();

    private final Plugin plugin;
    /** Der eingetragene Pfad, wie ihn der Code nutzt: {@code "messages.yml"}, {@code "data.yml"}. */
    private final String path;
    /** Wo die Datei wirklich liegt: {@code "lang/EN/messages.yml"}. */
    private final String realPath;
    /**
     * Fixed at construction from realPath, so it reflects the language cached at that moment.
     */
    private final File file;
    /**
     * Hatte die Datei einen YAML-Fehler oder war sie nicht lesbar? Dann wird sie
     * weder ergaenzt noch ueberschrieben.
     */
    private boolean kaputt;

    /**
     * Null until load; yaml() rejects any call made before then.
     */
    private YamlConfiguration config;

    /**
     * Always places the file under lang/<language>/; language-neutral files go through shared
     * instead.
     */
    public ConfigFile(Plugin plugin, String path) {
        this(plugin, path, true);
    }

    /**
     * Mit {@code migrieren} liegt die Datei unter {@code lang/<Sprache>/}, sonst
     * direkt im Datenordner.
     */
    private ConfigFile(Plugin plugin, String path, boolean migrieren) {
        this.plugin = plugin;
        this.path = path;
        // Example: with language "DE" and path "messages.yml", this gives "lang/DE/messages.yml";
        // the first call per plugin reads config.yml here.
        this.realPath = migrieren ? "lang/" + language(plugin) + "/" + path : path;
        this.file = new File(plugin.getDataFolder(), realPath);
    }

    /**
     * A language-neutral file, kept directly in the data folder.
     */
    public static ConfigFile shared(Plugin plugin, String path) {
        // Because realPath equals path, load never tries the move into lang/EN for these files.
        return new ConfigFile(plugin, path, false);
    }

    // ------------------------------------------------------------ language

    /**
     * Welcher Ordner unter {@code lang/} gilt ("EN", "DE", ...). Steht in jedem Plugin
     * genau einmal - in seiner {@code config.yml}.
     */
    public static String language(Plugin plugin) {
        // Keyed by plugin name, so config.yml is read at most once per plugin; nothing in this
        // class removes entries, so later edits to language are not picked up by it.
        return LANGUAGES.computeIfAbsent(plugin.getName(), name -> liesSprache(plugin));
    }

    private static String liesSprache(Plugin plugin) {
        File toggle = new File(plugin.getDataFolder(), TOGGLE);
        // Only a missing config.yml is created; an existing one is read as it is, and settings.yml
        // is then ignored.
        if (!toggle.exists()) {
            plugin.getDataFolder().mkdirs();

            // Stand die Sprache noch in einer alten settings.yml? Dann die Wahl da abholen.
            String alt = alteSprache(plugin);

            // The bundled config.yml is copied unchanged, and an inherited language is then
            // patched in as text.
            if (plugin.getResource(TOGGLE) != null) {
                plugin.saveResource(TOGGLE, false);
                if (alt != null)
                    setzeSprache(plugin, toggle, alt);
            } else {
                // Plugin ohne mitgelieferte config.yml: Standard schreiben.
                schreibeStandardToggle(plugin, toggle);
                if (alt != null)
                    setzeSprache(plugin, toggle, alt);
            }
        }
        String wahl = YamlConfiguration.loadConfiguration(toggle).getString("language", DEFAULT_LANGUAGE);
        // Example: " de " becomes "DE"; a blank or missing value gives EN.
        return wahl == null || wahl.isBlank() ? DEFAULT_LANGUAGE : wahl.trim().toUpperCase(Locale.ROOT);
    }

    /**
     * Liegt noch eine {@code settings.yml} aus der Zeit vor dem Umbau? Dann steht dort
     * die Sprache.
     */
    private static String alteSprache(Plugin plugin) {
        File alt = new File(plugin.getDataFolder(), "settings.yml");
        if (!alt.isFile())
            return null;
        String wahl = YamlConfiguration.loadConfiguration(alt).getString("language");
        if (wahl == null || wahl.isBlank())
            return null;
        // Normalized the same way as liesSprache; EN returns null because the fresh file already
        // says EN.
        wahl = wahl.trim().toUpperCase(Locale.ROOT);
        // Die Standardsprache muss nicht uebernommen werden.
        return wahl.equals(DEFAULT_LANGUAGE) ? null : wahl;
    }

    /** Schreibt eine geerbte Sprache hinein, ohne den Rest der Datei auch nur zu beruehren. */
    private static void setzeSprache(Plugin plugin, File toggle, String sprache) {
        try {
            // Replaces the exact text "language: EN"; if the file lacks that spelling, the same
            // text is written back and the language stays EN.
            String text = Files.readString(toggle.toPath(), StandardCharsets.UTF_8);
            Files.writeString(toggle.toPath(), text.replace("language: " + DEFAULT_LANGUAGE,
                    "language: " + sprache), StandardCharsets.UTF_8);
            plugin.getLogger().info("Carried your old language setting (" + sprache + ") over into config.yml.");
        } catch (IOException e) {
            plugin.getLogger().warning("Could not carry the old language setting over: " + e
                    + " - set language: " + sprache + " in config.yml yourself.");
        }
    }

    /**
     * Used only when the plugin bundles no config.yml; any previous content of the file is
     * replaced.
     */
    private static void schreibeStandardToggle(Plugin plugin, File toggle) {
        // Jeder Abschnitt erklaert sich in beiden Sprachen.
        String rumpf = """
                # =====================================================================
                #  Language / Sprache
                # =====================================================================
                #  EN  everything this plugin writes, and every comment in its config
                #      files, is English.  ->  lang/EN/
                #  DE  alles, was dieses Plugin schreibt, und jeder Kommentar in seinen
                #      Konfigurationsdateien ist deutsch.  ->  lang/DE/
                #
                #  Change this BEFORE you configure anything. Switching later creates
                #  the other folder from scratch - your settings do not move across.
                #
                #  Stelle das um, BEVOR du etwas einrichtest. Ein spaeterer Wechsel legt
                #  den anderen Ordner neu an - deine Einstellungen wandern nicht mit.
                # =====================================================================
                language: %s
                """.formatted(DEFAULT_LANGUAGE);
        // Nicht formatiert, weil hier %Platzhalter% im Text stehen.
        rumpf += """

                # =====================================================================
                #  Menus / Menues
                # =====================================================================
                menus:
                  #  Hand every menu name, lore line and title to PlaceholderAPI once
                  #  our own %placeholders% are filled in. That is what makes another
                  #  plugin's values - %nexo_ruby%, %vault_eco_balance%,
                  #  %luckperms_prefix% - work in any menu file of this plugin.
                  #  Needs PlaceholderAPI installed; without it this does nothing.
                  #  Costs nothing on lines that hold no percent sign.
                  #
                  #  Uebergibt jeden Menuenamen, jede Lorezeile und jeden Titel an
                  #  PlaceholderAPI, nachdem unsere eigenen %Platzhalter% eingesetzt
                  #  sind. Damit funktionieren fremde Werte in jeder Menuedatei
                  #  dieses Plugins. Ohne PlaceholderAPI passiert nichts.
                  placeholderapi: true
                """;
        try {
            // If this write fails, the file stays absent, and the read in liesSprache then ends on
            // EN.
            Files.writeString(toggle.toPath(), rumpf, StandardCharsets.UTF_8);
        } catch (IOException e) {
            plugin.getLogger().warning("config.yml liess sich nicht anlegen: " + e + " - ich bleibe auf "
                    + DEFAULT_LANGUAGE + ".");
        }
    }

    // ------------------------------------------------------------ load and merge

    /**
     * Bloecke, deren Inhalt ganz dem Kaeufer gehoert. Beim Ergaenzen werden sie
     * mitsamt ihren Schluesseln nie angefasst, sobald sie belegt sind.
     */
    private String[] eigeneAbschnitte = new String[0];

    /**
     * The blocks are stored on the instance before loading; null becomes an empty array, and they
     * only affect merging.
     */
    public ConfigFile load(boolean fillMissing, String... eigeneAbschnitte) {
        this.eigeneAbschnitte = eigeneAbschnitte == null ? new String[0] : eigeneAbschnitte;
        return load(fillMissing);
    }

    /** Ist der Schluessel einer der eigenen Bloecke oder liegt er darin? */
    private static boolean gehoertDemKaeufer(String key, Set<String> eigene) {
        // Example: block "menus.items" matches "menus.items" and "menus.items.a.name" but not
        // "menus.itemsExtra", because of the added dot.
        for (String block : eigene) {
            if (key.equals(block) || key.startsWith(block + ".")) {
                return true;
            }
        }
        return false;
    }

    /** Damit pro Datei und Start hoechstens einmal ergaenzt gespeichert wird. */
    private static final Set<String> SCHON_GESCHRIEBEN = ConcurrentHashMap.newKeySet();

    /**
     * Existiert der Pfad und ist er kein leerer Block?
     */
    private boolean istBelegt(String pfad) {
        if (!this.config.contains(pfad))
            return false;
        ConfigurationSection abschnitt = this.config.getConfigurationSection(pfad);
        // A plain value counts as set because it has no section; a section counts only with at
        // least one direct key, so an empty block is still filled from the defaults.
        return abschnitt == null || !abschnitt.getKeys(false).isEmpty();
    }

    /**
     * Die eigenen Bloecke, die in der Datei schon belegt sind.
     */
    private Set<String> vorhandeneEigeneAbschnitte() {
        // Checked against the file as loaded, so a block the owner has emptied is merged like any
        // other.
        Set<String> gefunden = new HashSet<>();
        for (String pfad : this.eigeneAbschnitte) {
            if (istBelegt(pfad)) {
                gefunden.add(pfad);
            }
        }
        return gefunden;
    }

    /**
     * Laedt die Datei und legt sie bei Bedarf aus dem Plugin an. Mit
     * {@code fillMissing} werden fehlende Optionen samt Kommentaren ergaenzt;
     * mit {@code false} bleibt die Datei des Users unangetastet.
     */
    public ConfigFile load(boolean fillMissing) {
        // Runs before the existence check; for EN, the moved file becomes this file and nothing is
        // copied from the plugin.
        holeAlteDatei();

        // Only a missing file is created; an existing one is never replaced here.
        if (!file.exists()) {
            // parent nicht vergessen!
            file.getParentFile().mkdirs();
            String quelle = quelle();
            // With no bundled resource anywhere, nothing is written and the config below stays
            // empty.
            if (quelle != null)
                schreibe(quelle);
        }
        config = new YamlConfiguration();
        // Cleared on each load, so a file fixed since the last load is merged and saved again.
        kaputt = false;
        try {
            // The isFile guard leaves an empty config for an absent file instead of throwing.
            if (file.isFile())
                config.load(file);
        } catch (InvalidConfigurationException e) {
            // kaputt verhindert, dass ein spaeteres Speichern die Datei ueberschreibt.
            kaputt = true;
            plugin.getLogger().severe(realPath + " has a YAML error and was NOT loaded:");
            plugin.getLogger().severe("  " + e.getMessage());
            plugin.getLogger().severe(
                    "Your file is left untouched - the defaults are NOT written over it. Fix the error and reload.");
            // Im Speicher mit Standard arbeiten, damit das Plugin laeuft. Auf der Platte
            // ruht die Datei.
            String quelle = quelle();
            // The defaults are loaded only into memory; errors reading the bundled copy are
            // ignored and leave the config empty.
            if (quelle != null) {
                try (InputStream in = plugin.getResource(quelle)) {
                    if (in != null)
                        config.load(new InputStreamReader(in, StandardCharsets.UTF_8));
                } catch (IOException | InvalidConfigurationException ignoriert) {
                }
            }
        } catch (IOException e) {
            // An IO failure is also marked broken, so neither merging nor save touches the file.
            kaputt = true;
            plugin.getLogger().severe("Could not read " + realPath + ": " + e);
        }
        // Merging is skipped on broken files, so defaults never reach a file that the user has to
        // fix.
        if (fillMissing && !kaputt)
            ergaenze();
        return this;
    }

    /**
     * Die mitgelieferte Quelle, die heute gilt. Fehlt die Uebersetzung, gilt die
     * englische.
     */
    private String quelle() {
        // Lookup order: the exact translated resource, then its English counterpart, then the flat
        // resource; null when none exists.
        if (vorhanden(realPath))
            return realPath;
        String fallback = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        // realPath equals the fallback only when the language is EN, which needs no warning.
        // Example: with DE and no bundled lang/DE/messages.yml, this returns lang/EN/messages.yml
        // and warns once per plugin and language.
        if (!realPath.equals(fallback) && vorhanden(fallback)) {
            String warnKey = plugin.getName() + "/" + language(plugin);
            if (GEWARNT.add(warnKey)) {
                plugin.getLogger()
                        .warning("No " + language(plugin) + " translation shipped with this plugin - using "
                                + "English. Set language: " + DEFAULT_LANGUAGE + " in " + TOGGLE
                                + " to silence this.");
            }
            return fallback;
        }
        // Sonst die flache Datei ohne lang/.
        return vorhanden(path) ? path : null;
    }

    /** Liegt die Ressource im Plugin? Der Strom wird gleich wieder geschlossen. */
    private boolean vorhanden(String quelle) {
        try (InputStream in = plugin.getResource(quelle)) {
            return in != null;
        } catch (IOException e) {
            return false;
        }
    }

    private void schreibe(String quelle) {
        // saveResource can only write to the resource's own path, so any other source is copied
        // under realPath instead.
        if (quelle.equals(realPath)) {
            plugin.saveResource(realPath, false);
            return;
        }
        try (InputStream in = plugin.getResource(quelle)) {
            if (in != null)
                Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            plugin.getLogger().warning(realPath + " liess sich nicht anlegen: " + e);
        }
    }

    /**
     * Optionen, die es bei dir noch nicht gibt, ziehen mit ihren Kommentaren ein -
     * deine Werte bleiben unberuehrt.
     *
     * <p>
     * Zwei Quellen, in dieser Reihenfolge: erst die geltende Quelle, dann das
     * englische Gegenstueck.
     */
    private void ergaenze() {
        // Merges from the current source first and then from the English counterpart; |= runs
        // both, so keys that exist only in the English version are still added, in English. With
        // no source at all, only the English counterpart is used.
        boolean ergaenzt = ergaenzeAus(quelle());
        String gegenstueck = "lang/" + DEFAULT_LANGUAGE + "/" + path;
        if (!gegenstueck.equals(quelle()))
            ergaenzt |= ergaenzeAus(gegenstueck);
        // The key is claimed on every call, even when nothing was added, so only the first merge
        // in a run can trigger a save.
        boolean erstesMal = SCHON_GESCHRIEBEN.add(plugin.getName() + "/" + realPath);
        if (ergaenzt && erstesMal) {
            plugin.getLogger().info("Added new options to " + realPath + " (your values were kept).");
            save();
        }
    }

    private boolean ergaenzeAus(String quelle) {
        if (quelle == null)
            return false;
        // A missing resource adds nothing.
        InputStream in = plugin.getResource(quelle);
        if (in == null)
            return false;

        YamlConfiguration referenz = YamlConfiguration.loadConfiguration(new InputStreamReader(in,
                StandardCharsets.UTF_8));

        // Einmal holen, nicht pro Schluessel.
        Set<String> eigene = vorhandeneEigeneAbschnitte();

        boolean zugefuegt = false;
        // getKeys(true) lists every nested path; sections are skipped so that only leaves are
        // copied, set creates their parents, and keys already present keep their values.
        for (String key : referenz.getKeys(true)) {
            if (referenz.isConfigurationSection(key) || this.config.contains(key))
                continue;
            // Belegte eigene Bloecke bleiben unangetastet.
            if (gehoertDemKaeufer(key, eigene))
                continue;
            // Werte UND Kommentare
            this.config.set(key, referenz.get(key));
            // Copies the reference comment lines for this key, so new options arrive documented.
            this.config.setComments(key, referenz.getComments(key));
            zugefuegt = true;
        }
        return zugefuegt;
    }

    /**
     * Aeltere Versionen legten die Datei direkt in den Datenordner. Sie wird nach
     * {@code lang/EN/} verschoben, mit allem, was darin steht.
     *
     * <p>
     * Liegt dort schon eine, bleibt die alte Datei liegen und wird nur gemeldet.
     */
    private void holeAlteDatei() {
        // Shared files are already flat and have nothing to move.
        if (realPath.equals(path))
            return; // Kein Umzugskandidat: die Datei liegt dort schon, wo sie hingehoert.
        File alt = new File(plugin.getDataFolder(), path);
        if (!alt.isFile())
            return;

        // The target is always lang/EN, whatever language is chosen.
        File neu = new File(plugin.getDataFolder(), "lang/" + DEFAULT_LANGUAGE + "/" + path);
        // An existing target wins; the old file stays and is reported once per plugin and path per
        // run.
        if (neu.exists()) {
            // Schon umgezogen: die alte Datei wird nicht mehr gelesen.
            if (SCHON_GEMELDET.add(plugin.getName() + "/" + path))
                plugin.getLogger().warning(path + " in the plugin folder is NOT read any more. Edit " + realPath
                        + " instead - your changes there are ignored.");
            return;
        }
        try {
            // A filesystem that cannot move atomically throws here, and that case is handled below
            // like any other IO error, with the old file left in place.
            neu.getParentFile().mkdirs();
            // Ganz oder gar nicht: keine halb kopierte Datei hinterlassen.
            Files.move(alt.toPath(), neu.toPath(), StandardCopyOption.ATOMIC_MOVE);
            plugin.getLogger().info("Moved " + path + " to lang/EN/" + path
                    + " - that is where anything with text in it lives now.");
            // With another language, the moved file is not the one this instance loads, so load
            // then creates realPath fresh.
            if (!DEFAULT_LANGUAGE.equals(language(plugin))) {
                plugin.getLogger()
                        .warning("You run language: " + language(plugin) + ", so " + realPath
                                + " was created fresh from the plugin. Anything you had changed is kept in lang/"
                                + DEFAULT_LANGUAGE + "/" + path + " - copy it across if you need it.");
            }
        } catch (IOException e) {
            plugin.getLogger().warning("Could not move " + path + ": " + e + " - starting from the packaged defaults.");
        }
    }

    public YamlConfiguration yaml() {
        // Guards against use before load, when config is still null.
        if (config == null)
            throw new IllegalStateException("load() zuerst aufrufen: " + realPath);
        return config;
    }

    public void save() {
        if (kaputt) {
            // Die Datei ueberschreiben wuerde mehr zerstoeren als reparieren.
            plugin.getLogger()
                    .warning("Not writing " + realPath + " - it has a YAML error and your version would be lost.");
            return;
        }
        try {
            // Recreates the parent folders in case they were deleted after load.
            file.getParentFile().mkdirs();
            config.save(file);
        } catch (IOException e) {
            plugin.getLogger().warning("Konnte " + realPath + " nicht schreiben: " + e);
        }
    }

    /** Die Datei auf der Platte, wie sie tatsaechlich heisst. */
    public File file() {
        return file;
    }

    /**
     * Der Pfad, den dein Plugin nutzt - unabhaengig davon, ob die Datei unter
     * {@code lang/} liegt.
     */
    public String path() {
        return path;
    }

    /** Der Pfad, unter dem die Datei wirklich liegt (etwa {@code lang/EN/...}). */
    public String realPath() {
        return realPath;
    }
}
