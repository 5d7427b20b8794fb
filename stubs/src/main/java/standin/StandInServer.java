// Stand-in for the Paper 1.21.1 server: loads plugins/*.jar as Paper does, ticks 20 times a second, and reads
// console commands that stand for players' clients. Tests drive the same methods and step ticks themselves.
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;
import io.papermc.paper.plugin.configuration.PluginMeta;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.generator.ChunkGenerator;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import org.yaml.snakeyaml.Yaml;

/**
 * Unlike Paper, all server state is static and start clears it, so one JVM can start fresh
 * servers, and console lines run as scheduler tasks on the tick thread.
 */
public final class StandInServer {
    private static final String HELP = "Commands: join NAME IP | chat NAME TEXT | cmd NAME /COMMAND | click NAME SLOT"
            + " | move NAME X Y Z | respawn NAME | goto NAME WORLD | quit NAME | list | stop";
    public static File container;
    public static final Map<String, World> worlds = new LinkedHashMap<>();
    public static final Map<UUID, Player> players = new LinkedHashMap<>();
    private static final Map<UUID, Player> known = new HashMap<>();
    private static final List<JavaPlugin> plugins = new ArrayList<>();
    public static BukkitScheduler scheduler;
    public static PluginManager pluginManager;
    public static ScoreboardManager scoreboardManager;
    private static volatile boolean running;

    private StandInServer() {
    }

    /** Starts an empty server in the folder, with its main world "world". */
    public static void start(File folder) throws IOException {
        container = folder;
        worlds.clear();
        players.clear();
        known.clear();
        plugins.clear();
        scheduler = new BukkitScheduler();
        pluginManager = new PluginManager();
        scoreboardManager = new ScoreboardManager();
        running = true;
        createWorld("world", null);
    }

    public static World createWorld(String name, ChunkGenerator generator) {
        if (worlds.containsKey(name)) {
            return worlds.get(name);
        }
        try {
            Path folder = Files.createDirectories(new File(container, name).toPath());
            if (!Files.exists(folder.resolve("level.dat"))) {
                Files.writeString(folder.resolve("level.dat"), "LevelName: " + name + "\n");
            }
            if (!Files.exists(folder.resolve("uid.dat"))) {
                Files.writeString(folder.resolve("uid.dat"), UUID.randomUUID().toString());
            }
            UUID uid = UUID.fromString(Files.readString(folder.resolve("uid.dat")).strip());
            if (worlds.values().stream().anyMatch(world -> world.getUID().equals(uid))) {
                System.out.println("World " + name + " is a duplicate of another world and has been prevented from loading");
                return null;
            }
            World world = new World(name, generator, uid);
            worlds.put(name, world);
            System.out.println("Loaded world " + name);
            return world;
        } catch (IOException e) {
            System.out.println("Cannot create world " + name + ": " + e);
            return null;
        }
    }

    /** Loads a plug-in as Paper does: reads its plugin.yml, creates its main class, then enables it. */
    public static JavaPlugin enable(ClassLoader loader) throws IOException, ReflectiveOperationException {
        PluginMeta meta;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            meta = new PluginMeta(new Yaml().load(in));
        }
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(meta.getMainClass()).getDeclaredConstructor().newInstance();
        plugin.init(meta, new File(container, "plugins/" + meta.getName()));
        plugin.getLogger().info("Enabling " + meta.getName() + " v" + meta.getVersion());
        // Paper calls onLoad on every plug-in before any onEnable and orders plug-ins by their
        // dependencies, but here each jar is enabled at once, in listing order.
        plugin.onEnable();
        plugins.add(plugin);
        return plugin;
    }

    public static Player join(String name, String ip) throws IOException {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        // Paper kicks the earlier session when a name logs in twice, but here the second join
        // throws instead.
        if (players.containsKey(uuid)) {
            throw new IllegalArgumentException(name + " is already online");
        }
        Player player = known.computeIfAbsent(uuid, id -> new Player(name, id));
        player.connect(new InetSocketAddress(InetAddress.getByName(ip), 25565),
                worlds.get("world").getSpawnLocation());
        players.put(uuid, player);
        player.show("joined from " + ip);
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    public static void quit(Player player) {
        if (players.remove(player.getUniqueId()) != null) {
            pluginManager.callEvent(new PlayerQuitEvent(player));
            player.disconnect();
            player.show("left the server");
        }
    }

    public static void chat(Player player, String text) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(text));
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            players.values().forEach(p -> p.show("<" + player.getName() + "> " + text));
        }
    }

    public static void command(Player player, String command) {
        PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(player, command);
        pluginManager.callEvent(event);
        if (!event.isCancelled()) {
            // Paper would dispatch an uncancelled command, but here the command is only echoed
            // back to the player.
            player.show("command passed to the server: " + command);
        }
    }

    public static void click(Player player, int slot) {
        Inventory inventory = player.openedInventory();
        if (inventory == null || slot < 0 || slot >= inventory.getSize()) {
            player.show("no slot " + slot + " in an open inventory");
            return;
        }
        InventoryClickEvent event = new InventoryClickEvent(player, inventory, slot);
        pluginManager.callEvent(event);
        if (event.isCancelled()) {
            player.show("click on slot " + slot + " cancelled");
        } else {
            player.show("took " + inventory.getItem(slot) + " from slot " + slot);
            // A real click moves the item to the cursor, but here the item just leaves the slot.
            inventory.setItem(slot, null);
        }
    }

    public static void respawn(Player player) {
        // Paper fires this only as a dead player respawns, but here any online player can respawn
        // at any time.
        PlayerRespawnEvent event = new PlayerRespawnEvent(player, worlds.get("world").getSpawnLocation());
        pluginManager.callEvent(event);
        player.teleport(event.getRespawnLocation());
    }

    /** Disables every plug-in, as Paper does on stop. */
    public static void stop() {
        if (!running) {
            return;
        }
        System.out.println("Stopping the server");
        // Paper disables plug-ins in reverse load order and cancels their tasks, but here they are
        // disabled in load order and only the async pool stops.
        plugins.forEach(JavaPlugin::onDisable);
        scheduler.shutdown();
        running = false;
    }

    private static Player online(String name) {
        return players.values().stream().filter(p -> p.getName().equals(name)).findFirst()
                .orElseThrow(() -> new IllegalArgumentException("no player named " + name + " is online"));
    }

    private static void console(String line) {
        String[] words = line.trim().split("\\s+", 3);
        try {
            switch (words[0]) {
                case "join" -> join(words[1], words[2]);
                case "chat" -> chat(online(words[1]), words[2]);
                case "cmd" -> command(online(words[1]), words[2]);
                case "click" -> click(online(words[1]), Integer.parseInt(words[2]));
                case "move" -> {
                    Player player = online(words[1]);
                    String[] xyz = words[2].split("\\s+");
                    player.teleport(new Location(player.getWorld(), Double.parseDouble(xyz[0]),
                            Double.parseDouble(xyz[1]), Double.parseDouble(xyz[2])));
                }
                case "respawn" -> respawn(online(words[1]));
                case "goto" -> online(words[1]).teleport(worlds.get(words[2]).getSpawnLocation());
                case "quit" -> quit(online(words[1]));
                case "list" -> {
                    System.out.println("Worlds: " + String.join(", ", worlds.keySet()));
                    players.values().forEach(p -> System.out.println(p.getName() + " at " + p.getLocation()));
                }
                case "stop" -> stop();
                case "" -> {
                }
                default -> System.out.println(HELP);
            }
        } catch (IOException | RuntimeException e) {
            System.out.println("Cannot run '" + line + "': " + e + "\n" + HELP);
        }
    }

    public static void main(String[] args) throws IOException, ReflectiveOperationException, InterruptedException {
        start(new File("."));
        File[] jars = new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"));
        for (File jar : jars == null ? new File[0] : jars) {
            enable(new URLClassLoader(new URL[] {jar.toURI().toURL()}, StandInServer.class.getClassLoader()));
        }
        System.out.println("Done. " + HELP);
        Thread consoleReader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    String command = line;
                    scheduler.runTask(null, () -> console(command));
                }
            } catch (IOException e) {
                System.out.println("Console closed: " + e);
            }
            scheduler.runTask(null, () -> console("stop"));
        });
        consoleReader.setDaemon(true);
        consoleReader.start();
        while (running) {
            long next = System.nanoTime() + 50_000_000L;
            scheduler.tick();
            Thread.sleep(Math.max(0, (next - System.nanoTime()) / 1_000_000));
        }
        System.exit(0);
    }
}
