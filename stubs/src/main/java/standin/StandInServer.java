/*
 * Stand-in for the Minecraft server, written for this project. It is no game server: it loads one
 * plug-in jar (or class folder) as a server does, keeps players, their inventories and open menus,
 * a table of skins, fires events, runs scheduled tasks, and takes console lines (see README):
 * server tasks run in order on the console's thread, async tasks on background threads.
 */
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.profile.PlayerProfile;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;
import org.yaml.snakeyaml.Yaml;

public final class StandInServer implements Server, PluginManager, BukkitScheduler {

    private record Handler(Plugin plugin, Listener listener, Method method) {
    }

    private final File folder;
    private final Consumer<String> out;
    private final Logger logger = Logger.getLogger("Minecraft");
    private final Map<String, Plugin> plugins = new LinkedHashMap<>();
    private final Map<String, PluginCommand> commands = new HashMap<>();
    /** Permission -> its default from plugin.yml: true, false, op or not op. */
    private final Map<String, Object> defaults = new HashMap<>();
    private final List<Handler> handlers = new ArrayList<>();
    /** Everyone who ever joined, by lower-case name. */
    private final Map<String, Person> players = new LinkedHashMap<>();
    private final Map<String, URL> skins = new ConcurrentHashMap<>();
    private final BlockingQueue<Runnable> serverThread = new LinkedBlockingQueue<>();
    private final ExecutorService background = Executors.newCachedThreadPool();
    private final AtomicInteger running = new AtomicInteger();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            print("console", message);
        }

        // Always true here, while Bukkit's console, though op, is still refused a permission whose
        // default is false.
        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    /** A server whose plug-ins live in {@code folder/plugins}; what is sent goes to {@code out}. */
    public StandInServer(File folder, Consumer<String> out) {
        this.folder = folder;
        this.out = out;
        Bukkit.setServer(this);
        JavaPlugin placeholderApi = new JavaPlugin() {
        };
        placeholderApi.init(new PluginDescriptionFile("PlaceholderAPI", "stand-in", null),
                new File(folder, "plugins/PlaceholderAPI"), getClass().getClassLoader());
        plugins.put("PlaceholderAPI", placeholderApi);
        placeholderApi.setEnabled(true);
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%6$s%n");
        StandInServer server = new StandInServer(new File("."), System.out::println);
        server.load(new File(args[0]).toURI().toURL());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.equals("stop"); line = in.readLine()) {
            try {
                server.run(line);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        server.stop();
    }

    /** Loads the plug-in in that jar or class folder with a class loader of its own, and enables it. */
    @SuppressWarnings("unchecked")
    public Plugin load(URL url) throws Exception {
        URLClassLoader loader = new URLClassLoader(new URL[] {url}, getClass().getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    if (loaded != null) return loaded;
                    try {
                        return findClass(name);
                    } catch (ClassNotFoundException notInJar) {
                        return super.loadClass(name, resolve);
                    }
                }
            }
        };
        Map<String, Object> yml;
        try (InputStream in = loader.findResource("plugin.yml").openStream()) {
            yml = new Yaml().load(in);
        }
        String name = (String) yml.get("name");
        JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) yml.get("main")).getConstructor().newInstance();
        plugin.init(new PluginDescriptionFile(name, String.valueOf(yml.get("version")), (String) yml.get("main")),
                new File(folder, "plugins/" + name), loader);
        // Only command names are registered here; Bukkit also registers each alias listed under
        // the command in plugin.yml.
        for (String command : ((Map<String, Object>) yml.getOrDefault("commands", Map.of())).keySet()) {
            commands.put(command, new PluginCommand(command, plugin));
        }
        ((Map<String, Map<String, Object>>) yml.getOrDefault("permissions", Map.of()))
                .forEach((permission, entry) -> defaults.put(permission, entry.get("default")));
        plugins.put(name, plugin);
        plugin.setEnabled(true);
        return plugin;
    }

    /** Disables every plug-in, last loaded first. */
    public void stop() {
        List<Plugin> loaded = new ArrayList<>(plugins.values());
        for (int i = loaded.size() - 1; i >= 0; i--) disablePlugin(loaded.get(i));
        background.shutdown();
    }

    /** Runs one console line, then the tasks it left for the server thread. */
    public void run(String line) throws Exception {
        if (line.isBlank() || line.startsWith("#")) return;
        String[] word = line.split(" ", 3);
        String rest = word.length > 2 ? word[2] : "";
        String[] args = rest.split(" ");
        switch (word[0]) {
            case "join" -> {
                Person player = player(word[1]);
                player.online = true;
                fire(new PlayerJoinEvent(player));
            }
            case "quit" -> {
                Person player = player(word[1]);
                fire(new PlayerQuitEvent(player));
                player.closeInventory();
                player.online = false;
            }
            case "tab" -> tab(sender(word[1]), rest);
            case "hand" -> player(word[1]).getInventory()
                    .setItemInMainHand(new ItemStack(Material.valueOf(args[0].toUpperCase(Locale.ROOT)), Integer.parseInt(args[1])));
            case "inv" -> show("inv", player(word[1]).getInventory());
            case "view" -> {
                InventoryView view = player(word[1]).getOpenInventory();
                out.accept("[view] " + strip(view.getTitle()));
                show("view", view.getTopInventory());
            }
            case "click" -> fire(new InventoryClickEvent(player(word[1]).getOpenInventory(),
                    Integer.parseInt(args[0]), args.length > 1 && args[1].equals("shift")));
            case "perm" -> player(word[1]).permissions.put(args[0], Boolean.parseBoolean(args[1]));
            case "papi" -> out.accept("[papi] " + PlaceholderAPI.setPlaceholders(player(word[1]), rest));
            case "skin" -> skins.put(word[1].toLowerCase(Locale.ROOT), URI.create(rest).toURL());
            case "wait" -> {
                while (running.get() > 0 || !serverThread.isEmpty()) {
                    runServerTasks();
                    Thread.sleep(10);
                }
            }
            default -> command(sender(word[0]), line.substring(word[0].length() + 1));
        }
        runServerTasks();
    }

    private void command(CommandSender sender, String typed) {
        String[] args = typed.substring(1).trim().split(" +");
        PluginCommand command = commands.get(args[0].toLowerCase(Locale.ROOT));
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
        } else if (!command.getPlugin().isEnabled()) {
            sender.sendMessage("Cannot execute command '" + args[0] + "' in plugin "
                    + command.getPlugin().getName() + " - plugin is disabled.");
        } else {
            // The boolean from onCommand is dropped and no permission is tested, while Bukkit
            // first tests the command's plugin.yml permission and sends the usage line when
            // onCommand returns false.
            command.getExecutor().onCommand(sender, command, args[0], Arrays.copyOfRange(args, 1, args.length));
        }
    }

    /** Prints the completions of the last word; a line that ends in a space completes an empty word. */
    private void tab(CommandSender sender, String typed) {
        String[] args = typed.substring(1).split(" ", -1);
        PluginCommand command = commands.get(args[0].toLowerCase(Locale.ROOT));
        // A command without a tab completer throws here, while Bukkit falls back to the executor
        // or, failing that or on a null result, to online player names.
        out.accept("[tab] " + String.join(", ", command.getTabCompleter()
                .onTabComplete(sender, command, args[0], Arrays.copyOfRange(args, 1, args.length))));
    }

    private void show(String tag, Inventory inventory) {
        for (int slot = 0; slot < inventory.getSize(); slot++) {
            ItemStack item = inventory.getItem(slot);
            if (item != null && item.getType() != Material.AIR && item.getAmount() > 0) {
                out.accept("[" + tag + "] " + slot + ": " + strip(item.toString()));
            }
        }
    }

    private void runServerTasks() {
        for (Runnable task = serverThread.poll(); task != null; task = serverThread.poll()) task.run();
    }

    /**
     * Handlers run in registration order, with no priorities and no skipping of cancelled events
     * as Bukkit's ignoreCancelled would do.
     */
    private void fire(Event event) {
        for (Handler handler : List.copyOf(handlers)) {
            if (!handler.plugin.isEnabled() || !handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                logger.log(Level.SEVERE, "Could not pass " + event.getClass().getSimpleName() + " to "
                        + handler.plugin.getName(), e.getCause());
            }
        }
    }

    private CommandSender sender(String name) {
        return name.equals("console") ? console : player(name);
    }

    private Person player(String name) {
        return players.computeIfAbsent(name.toLowerCase(Locale.ROOT), key -> new Person(this, name));
    }

    void print(String who, String message) {
        out.accept("[" + who + "] " + strip(message));
    }

    private static String strip(String text) {
        return text.replaceAll("\u00A7.", "");
    }

    /**
     * Players here are never op, so a default of op always gives false and not op always gives
     * true.
     */
    boolean byDefault(String permission) {
        Object value = defaults.get(permission);
        return Boolean.TRUE.equals(value) || "true".equals(value) || "not op".equals(value);
    }

    // ---------------- what the plug-in asks of the server

    @Override
    public PluginManager getPluginManager() {
        return this;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return this;
    }

    @Override
    public PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase(Locale.ROOT));
    }

    @Override
    public Player getPlayer(UUID id) {
        for (Player player : getOnlinePlayers()) if (player.getUniqueId().equals(id)) return player;
        return null;
    }

    @Override
    public Player getPlayerExact(String name) {
        Person player = players.get(name.toLowerCase(Locale.ROOT));
        return player != null && player.online ? player : null;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        return players.values().stream().filter(player -> player.online).toList();
    }

    @Override
    public PlayerProfile createPlayerProfile(UUID id, String name) {
        // The id is dropped here, while Bukkit's profile keeps it.
        return new Profile(name, skins);
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public Plugin getPlugin(String name) {
        return plugins.get(name);
    }

    /**
     * Only public methods are found here, inherited ones included; Bukkit also picks up non-public
     * handlers declared in the listener's own class.
     */
    @Override
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method method : listener.getClass().getMethods()) {
            if (method.isAnnotationPresent(EventHandler.class)) {
                method.setAccessible(true);
                handlers.add(new Handler(plugin, listener, method));
            }
        }
    }

    /**
     * Only turns the plug-in off; Bukkit also cancels its tasks and unregisters its listeners,
     * whereas here the handlers stay and fire merely skips them.
     */
    @Override
    public void disablePlugin(Plugin plugin) {
        ((JavaPlugin) plugin).setEnabled(false);
    }

    /**
     * Runs after the current console line or during wait, not on a later tick; the plug-in is
     * ignored, so its queued tasks still run after it is disabled.
     */
    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        serverThread.add(task);
        return new BukkitTask() {
        };
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        running.incrementAndGet();
        background.execute(() -> {
            try {
                task.run();
            } finally {
                running.decrementAndGet();
            }
        });
        return new BukkitTask() {
        };
    }
}
