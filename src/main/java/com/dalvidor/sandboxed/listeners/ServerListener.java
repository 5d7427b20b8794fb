/*
 * Runs each player's test session: clears the player on join, sends admins to the main world, and
 * hands everyone else to the anti-bot manager, after which handleVerified copies a template world
 * into a private sandbox for that player. The five UUID-keyed collections are the shared state:
 * createSandboxedWorld fills the sandbox map, boss bar, scoreboard and timer, and deleteWorld
 * drains them when the timer ends, the player goes offline or the quit handler's delayed task
 * runs. Listeners keep sandbox owners inside their world, block configured commands, and stop
 * quick rejoins. Join and quit events are appended to a players.log file and can be posted as
 * Discord webhook embeds.
 */
package com.dalvidor.sandboxed.listeners;

import com.dalvidor.sandboxed.antibot.AntiBotManager;
import com.dalvidor.sandboxed.utils.ConfigHandler;
import com.dalvidor.sandboxed.utils.LoggingUtils;
import com.dalvidor.sandboxed.utils.TranslationHandler;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.minimessage.MiniMessage;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.World;
import org.bukkit.WorldCreator;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerRespawnEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitTask;
import org.bukkit.scoreboard.Criteria;
import org.bukkit.scoreboard.DisplaySlot;
import org.bukkit.scoreboard.Objective;
import org.bukkit.scoreboard.Scoreboard;
import org.jetbrains.annotations.NotNull;

/**
 * Listens to player and world events, manages sandbox world creation/deletion,
 * timers, boss bars and scoreboards.
 */
public class ServerListener implements Listener {
    /**
     * Static handle to the most recently built listener, set in the constructor so getInstance can
     * hand it out; it stays null until one is built.
     */
    private static ServerListener instance;
    private final AntiBotManager antiBotManager;
    private final Plugin plugin;
    private final File logFile;
    /**
     * Owner UUID to sandbox world name. An entry is added only once a sandbox is fully set up, and
     * it is the test the respawn, world-change and quit handlers use to decide whether a player
     * owns a sandbox.
     */
    private final Map<UUID, String> playerWorlds = new ConcurrentHashMap<>();
    /**
     * Repeating countdown task per sandbox owner; deleteWorld removes and cancels it.
     */
    private final Map<UUID, BukkitTask> timers = new ConcurrentHashMap<>();
    /**
     * Boss bars for both admins and sandbox owners, so the quit handler and deleteWorld can detach
     * them from their viewers.
     */
    private final Map<UUID, BossBar> bossBars = new ConcurrentHashMap<>();
    /**
     * Sidebar objective per player; the quit handler checks for an entry to decide whether to give
     * the player a fresh empty scoreboard.
     */
    private final Map<UUID, Objective> scoreboards = new ConcurrentHashMap<>();
    /**
     * UUIDs that quit within the last rejoin-delay seconds; onJoin kicks anyone found here, and a
     * delayed task set in onQuit removes the entry again.
     */
    private final Set<UUID> recentlyLeft = Collections.synchronizedSet(new HashSet<>());
    /**
     * Parses config text written with '&' colour codes into components.
     */
    private static final LegacyComponentSerializer LEGACY_AMPERSAND = LegacyComponentSerializer.legacyAmpersand();
    /**
     * Turns components back into section-sign strings, which score entries need because they are
     * plain strings rather than components.
     */
    private static final LegacyComponentSerializer LEGACY_SECTION = LegacyComponentSerializer.legacySection();

    /**
     * Creates the ServerListener and prepares the log file for recording join/quit
     * events.
     *
     * @param antiBotManager the anti-bot manager used to handle new player
     *                       verification
     */
    public ServerListener(AntiBotManager antiBotManager) {
        // Plugin comes from the anti-bot manager, so both share the same data folder and scheduler
        // owner.
        this.antiBotManager = antiBotManager;
        this.plugin = antiBotManager.getPlugin();
        instance = this;
        // The log file lives in the data folder, which may not exist yet, so the folder is created
        // first.
        logFile = new File(plugin.getDataFolder(), "players.log");
        try {
            File df = plugin.getDataFolder();
            // mkdirs returning false while the folder is still missing means it could not be made;
            // this is logged rather than thrown, so the listener is still built.
            if (!df.exists() && !df.mkdirs()) {
                LoggingUtils.logTranslated("plugin.data-folder-error");
            }
            // createNewFile returns false if the file already exists, so the exists check keeps a
            // normal restart from being logged as an error.
            if (!logFile.exists() && !logFile.createNewFile()) {
                LoggingUtils.logTranslated("plugin.log-file-error");
            }
        } catch (IOException ex) {
            // An I/O failure is only logged; later writes in onJoin and onQuit catch their own
            // IOException when the file is unusable.
            LoggingUtils.logTranslated("plugin.log-file-creation-error", ex.getMessage());
        }
    }

    /**
     * Retrieves the active ServerListener instance (may be null if not set).
     *
     * @return the current ServerListener instance, or null
     */
    public static ServerListener getInstance() {
        return instance;
    }

    /**
     * Returns the active sandbox worlds keyed by player UUID.
     * 
     * @return map of player UUID to sandbox world name
     */
    public Map<UUID, String> getPlayerWorlds() {
        return playerWorlds;
    }

    /**
     * Check if a player is marked as an admin in the plugin config.
     * 
     * @param player the player to check
     * @return true if the player's name is in the configured admins list
     */
    public boolean isAdmin(Player player) {
        // A null player is not an admin, so callers such as deleteWorld can pass the result of
        // Bukkit.getPlayer for an offline UUID.
        if (player == null)
            return false;
        // The match is on the exact player name against the configured list, so the case must
        // match and a renamed account loses admin status.
        return ConfigHandler.getStringList("settings.admins").contains(player.getName());
    }

    /**
     * Handles player join events. New players are routed to anti-bot verification;
     * admins are sent to the main world instead of creating sandboxes.
     *
     * @param event the PlayerJoinEvent
     */
    @EventHandler
    public void onJoin(PlayerJoinEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Every join starts from an empty inventory, no armour, full health and food, including
        // players who are about to be kicked for rejoining too soon.
        player.getInventory().clear();
        player.getInventory().setArmorContents(new ItemStack[4]);
        // Health is set to the max-health attribute's current value, so any attribute changes are
        // respected; without the attribute, health is left alone.
        AttributeInstance healthAttr = player.getAttribute(Attribute.GENERIC_MAX_HEALTH);
        if (healthAttr != null) {
            player.setHealth(healthAttr.getValue());
        }
        player.setFoodLevel(20);
        player.setSaturation(20f);

        // A UUID is still in recentlyLeft when the player rejoins within the configured delay
        // (default 5 seconds) after quitting; the player gets the message and is kicked before any
        // sandbox work starts.
        if (recentlyLeft.contains(uuid)) {
            int delay = ConfigHandler.getInt("settings.rejoin-delay-seconds", 5);
            LoggingUtils.sendMessage(player, "messages.rejoin-delay", delay);
            player.kick(TranslationHandler.getPlayerMessage("messages.rejoin-delay", delay));
            return;
        }

        boolean isAdmin = isAdmin(player);
        // Admins never get a sandbox: they go to the first loaded world, which is reset to morning
        // with clear weather for 12000 ticks, and they get a boss bar and tab list with no
        // countdown.
        if (isAdmin) {
            Bukkit.getWorlds().getFirst().setTime(1000L);
            Bukkit.getWorlds().getFirst().setStorm(false);
            Bukkit.getWorlds().getFirst().setThundering(false);
            Bukkit.getWorlds().getFirst().setClearWeatherDuration(12000);
            LoggingUtils.sendMessage(player, "messages.admin-welcome");
            player.teleport(Bukkit.getWorlds().getFirst().getSpawnLocation());

            String adminBossText = ConfigHandler.getString("visuals.admin-bossbar", "Admin Session");
            String adminBarColorName = ConfigHandler.getString("visuals.admin-bossbar-color", "RED");
            // valueOf throws IllegalArgumentException if the configured name is not a BarColor
            // constant; upper-casing lets "red" work as well as "RED".
            BarColor adminBarColor = BarColor.valueOf(adminBarColorName.toUpperCase());
            BossBar adminBar = Bukkit.createBossBar(adminBossText, adminBarColor,
                    BarStyle.SOLID);
            adminBar.addPlayer(player);
            adminBar.setVisible(true);
            // Stored so onQuit can take the bar off the admin; deleteWorld returns early for
            // online admins and never reaches it.
            bossBars.put(uuid, adminBar);

            if (ConfigHandler.getBoolean("visuals.enable-tablist", true)) {
                String header = ConfigHandler.getString("visuals.tablist-header",
                        "<gradient:#FF8C00:#FB0440>Welcome to Sandboxed</gradient>\n<gray>User:</gray> %player%");
                String footer = ConfigHandler.getString("visuals.tablist-footer",
                        "<gray>World:</gray> %world% | <gray>Time Left:</gray> %timer%");

                header = header.replace("%player%", player.getName());
                // The timer placeholder becomes an infinity sign because admin sessions have no
                // time limit.
                footer = footer.replace("%world%", Bukkit.getWorlds().getFirst().getName())
                        .replace("%timer%", "∞");

                // The extra newlines pad the header from the player list below it and the footer
                // from the list above it.
                player.sendPlayerListHeaderAndFooter(
                        MiniMessage.miniMessage().deserialize(header + "\n"),
                        MiniMessage.miniMessage().deserialize("\n" + footer));
            }

            // requireNonNull makes a join with no known address fail here instead of with a less
            // clear null error further on.
            String ip = Objects.requireNonNull(player.getAddress()).getAddress().getHostAddress();
            String date = new Date().toString();
            // The admin join embed is sent at once, since admins skip verification; other players
            // get theirs from handleVerified.
            sendDiscordWebhookEmbed(
                    ConfigHandler.getString("discord.discord-join-title", "🟢 %player% joined the test server")
                            .replace("%player%", player.getName()),
                    ConfigHandler.getString("discord.discord-join-description",
                            "**IP:** %ip%\n" + "**Admin:** %admin%\n" + "**Date:** %date%")
                            .replace("%ip%", ip)
                            .replace("%admin%", String.valueOf(true))
                            .replace("%date%", date),
                    ConfigHandler.getString("discord.discord-join-color", "65280"));
            return;
        }

        // Only non-admin joins are written to the log, as one line holding UUID, name, IP and
        // time; the file is opened in append mode and closed after each entry.
        String logEntry = uuid + " - " + player.getName() + " - " +
                Objects.requireNonNull(player.getAddress()).getAddress().getHostAddress() +
                " joined at " + new Date() + "\n";
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(logEntry);
        } catch (IOException e) {
            LoggingUtils.logTranslated("plugin.log-file-write-error", e.getMessage());
        }

        // Sandbox creation is not started here; the anti-bot manager takes over the new player
        // from this point.
        antiBotManager.handleNewPlayer(player);
    }

    /**
     * Handles player quit events, cleans up UI elements, sends leave notifications,
     * takes back a sandbox owner's operator rights, and schedules deletion of sandbox worlds.
     *
     * @param event the PlayerQuitEvent
     */
    @EventHandler
    public void onQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        // Unlike the join entry, the quit entry has no IP address.
        String logExit = uuid + " - " + player.getName() + " left at " + new Date() + "\n";
        try (FileWriter writer = new FileWriter(logFile, true)) {
            writer.write(logExit);
        } catch (IOException e) {
            LoggingUtils.logTranslated("plugin.log-file-write-error", e.getMessage());
        }

        BossBar bar = bossBars.remove(uuid);
        if (bar != null)
            bar.removeAll();
        // A player who had a sidebar gets a fresh empty scoreboard so the session lines stop
        // showing.
        Objective obj = scoreboards.remove(uuid);
        if (obj != null)
            player.setScoreboard(Bukkit.getScoreboardManager().getNewScoreboard());

        String date = new Date().toString();
        sendDiscordWebhookEmbed(
                ConfigHandler.getString("discord.discord-leave-title", "🔴 %player% left the test server")
                        .replace("%player%", player.getName()),
                ConfigHandler.getString("discord.discord-leave-description", "**Date:** %date%")
                        .replace("%date%", date),
                ConfigHandler.getString("discord.discord-leave-color", "16711680"));

        // Blocks rejoining for delay seconds; at 20 ticks per second a delay of 5 removes the UUID
        // again after 100 ticks.
        recentlyLeft.add(uuid);
        int delay = ConfigHandler.getInt("settings.rejoin-delay-seconds", 5);
        Bukkit.getScheduler().runTaskLater(plugin, () -> recentlyLeft.remove(uuid), 20L * delay);

        // Operator status given in createSandboxedWorld is taken back at once, while the sandbox
        // entry still exists; deleteWorld removes that entry later.
        if (playerWorlds.containsKey(uuid))
            player.setOp(false);

        // World deletion runs 100 ticks after the quit, once the player has left. deleteWorld
        // returns early if the UUID has no sandbox, and also if the same UUID is back online as an
        // admin.
        Bukkit.getScheduler().runTaskLater(plugin, () -> deleteWorld(uuid), 100L);
    }

    /**
     * Intercepts player commands and blocks them if they match configured
     * blocked-commands patterns. Admins may bypass blocking if configured.
     *
     * @param event the PlayerCommandPreprocessEvent
     */
    @EventHandler
    public void onCommand(PlayerCommandPreprocessEvent event) {
        Player player = event.getPlayer();
        // When the bypass setting is on (the default), admins skip the blocked-command check
        // entirely.
        if (isAdmin(player)
                && ConfigHandler.getBoolean("settings.admins-bypass-blocked-commands", true)) {
            return;
        }

        String cmd = event.getMessage().toLowerCase();
        for (String blocked : ConfigHandler.getStringList("blocked-commands")) {
            // Each configured entry becomes a case-insensitive regex: an optional namespace such
            // as "minecraft:", then the entry with each '*' turned into ".*", then anything after
            // it. For example "op" matches "/op Steve" and "/minecraft:op Steve", and also any
            // command that only starts with "op". Other regex characters in an entry keep their
            // regex meaning.
            if (cmd.matches("(?i)^/([a-z0-9_.-]+:)?" + blocked.replace("*", ".*") + ".*")) {
                LoggingUtils.sendMessage(player, "messages.command-blocked");
                event.setCancelled(true);
                // The first matching entry cancels the command and ends the loop, so the player
                // gets only one blocked message.
                return;
            }
        }
    }

    /**
     * Parsed once and shared by every webhook request body.
     */
    private static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Send a simple embed to a Discord webhook if enabled in config.
     * Uses OkHttp3 to post a JSON payload built with Gson.
     *
     * @param title       embed title
     * @param description embed description
     * @param color       colors represented as decimal string (no hex)
     */
    public void sendDiscordWebhookEmbed(String title, String description, String color) {
        // Nothing is sent unless notifications are enabled and a webhook URL is configured; the
        // URL defaults to empty, so both settings have to be present.
        String url = ConfigHandler.getString("discord.discord-webhook-url", "");
        boolean enabled = ConfigHandler.getBoolean("discord.discord-notify", false);

        if (url.isEmpty() || !enabled) {
            return;
        }

        JsonObject embed = new JsonObject();
        embed.addProperty("title", title);
        embed.addProperty("description", description);
        // The colour must be a decimal integer string; anything else makes parseInt throw
        // NumberFormatException before a request is built, and the exception reaches the caller.
        embed.addProperty("color", Integer.parseInt(color));

        JsonArray embedsArray = new JsonArray();
        embedsArray.add(embed);

        // The payload uses the Discord webhook format: a username, an avatar URL that may be
        // empty, and an "embeds" array holding this one embed.
        JsonObject payload = new JsonObject();
        payload.addProperty("username", ConfigHandler.getString("discord.discord-webhook-username", "Sandboxed"));
        payload.addProperty("avatar_url", ConfigHandler.getString("discord.discord-webhook-avatar", ""));
        payload.add("embeds", embedsArray);

        String json = new Gson().toJson(payload);

        // A new OkHttpClient is built for each call; enqueue sends the request on OkHttp's own
        // threads, so the server thread never waits for Discord.
        OkHttpClient client = new OkHttpClient();
        RequestBody body = RequestBody.create(json, JSON_MEDIA_TYPE);
        Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(@NotNull Call call, @NotNull IOException e) {
                // Network failures are only logged; the event that triggered the embed has already
                // gone ahead.
                plugin.getLogger().severe("[Discord Webhook] failed to send: " + e.getMessage());
                e.printStackTrace();
            }

            @Override
            public void onResponse(@NotNull Call call, @NotNull Response response) {
                if (!response.isSuccessful()) {
                    plugin.getLogger().warning("[Discord Webhook] HTTP status code " + response.code() + " when sending embed");
                }
                // The response is closed whatever the status, which releases the connection OkHttp
                // holds for it.
                response.close();
            }
        });
    }

    /**
     * Finish verification for a player by sending a Discord embed and creating the
     * sandbox.
     * 
     * @param player the verified player
     */
    public void handleVerified(Player player) {
        // Sends the same join embed as the admin path in onJoin, but %admin% is filled from a
        // fresh isAdmin check, then builds the sandbox.
        String ip = Objects.requireNonNull(player.getAddress()).getAddress().getHostAddress();
        boolean admin = isAdmin(player);
        String date = new Date().toString();
        sendDiscordWebhookEmbed(
                ConfigHandler.getString("discord.discord-join-title", "🟢 %player% joined the test server")
                        .replace("%player%", player.getName()),
                ConfigHandler.getString("discord.discord-join-description",
                        "**IP:** %ip%\n" + "**Admin:** %admin%\n" + "**Date:** %date%")
                        .replace("%ip%", ip)
                        .replace("%admin%", String.valueOf(admin))
                        .replace("%date%", date),
                ConfigHandler.getString("discord.discord-join-color", "65280"));

        createSandboxedWorld(player);
    }

    /**
     * Deletes the player's sandbox world (unloads and removes files) and cleans up
     * timers and bossbars. Online admins always skip deletion.
     * 
     * @param uuid UUID of the player owning the sandbox
     */
    public void deleteWorld(UUID uuid) {
        // Online admins keep whatever world they are in; an admin who is offline is null here and
        // falls through to normal cleanup.
        Player player = Bukkit.getPlayer(uuid);
        if (player != null && isAdmin(player)) {
            LoggingUtils.logTranslated("plugin.skip-world-deletion", player.getName());
            return;
        }

        // Removing the entry first means a second call for the same UUID (the quit task and the
        // timer can both call this) returns here and does nothing more.
        String worldName = playerWorlds.remove(uuid);
        if (worldName == null)
            return;

        // Cancelling the timer stops further countdown ticks, including when this method was
        // called from inside that timer task.
        BukkitTask task = timers.remove(uuid);
        if (task != null)
            task.cancel();

        BossBar bossBar = bossBars.remove(uuid);
        if (bossBar != null)
            bossBar.removeAll();

        World world = Bukkit.getWorld(worldName);
        if (world != null) {
            // The world is unloaded without saving, so no chunks are written back into the folder
            // that is about to be deleted.
            Bukkit.unloadWorld(world, false);
        }

        // The folder is resolved from the world container and the stored name, the same path
        // createSandboxedWorld copied the template into.
        File folder = new File(Bukkit.getWorldContainer(), worldName);

        // Deleting files can take a while, so it runs off the main thread; the outcome is only
        // logged.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                FileUtils.deleteDirectory(folder);
                LoggingUtils.logTranslated("plugin.world-deleted", worldName);
            } catch (IOException e) {
                LoggingUtils.logTranslated("plugin.world-deletion-error",
                        worldName, e.getMessage());
            }
        });
    }

    /**
     * When a player respawns, redirect them to their sandbox spawn if they have one.
     *
     * @param event the PlayerRespawnEvent
     */
    @EventHandler
    public void onPlayerRespawn(PlayerRespawnEvent event) {
        UUID uuid = event.getPlayer().getUniqueId();
        // Players without a sandbox keep the server's normal respawn location.
        if (!playerWorlds.containsKey(uuid))
            return;

        String worldName = playerWorlds.get(uuid);
        World sandbox = Bukkit.getWorld(worldName);
        // If the sandbox is not loaded, the normal respawn location is kept.
        if (sandbox != null) {
            event.setRespawnLocation(sandbox.getSpawnLocation());
        }
    }

    /**
     * If a player changes to a world other than their sandbox, teleport them back
     * to their sandbox.
     *
     * @param event the PlayerChangedWorldEvent
     */
    @EventHandler
    public void onPlayerChangeWorld(PlayerChangedWorldEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();
        if (!playerWorlds.containsKey(uuid))
            return;

        String sandboxName = playerWorlds.get(uuid);
        World to = player.getWorld();
        // Any move to a different world sends the owner back to the sandbox spawn. The teleport
        // fires this event again, but the world names then match, so it does not loop.
        if (!to.getName().equals(sandboxName)) {
            World sandbox = Bukkit.getWorld(sandboxName);
            if (sandbox != null) {
                player.teleport(sandbox.getSpawnLocation(),
                        PlayerTeleportEvent.TeleportCause.PLUGIN);
            }
        }
    }

    /**
     * Helper to convert seconds into a human-friendly minutes and seconds string.
     * 
     * @param seconds total seconds remaining
     * @return formatted string like "2m 30s"
     */
    public String formatTime(int seconds) {
        // Integer division and remainder split the seconds; for example 150 gives 2 and 30, so "2m
        // 30s", and 900 gives "15m 0s".
        return (seconds / 60) + "m " + (seconds % 60) + "s";
    }

    /**
     * Create a new sandbox world by copying the configured template world and
     * initializing
     * UI elements and timers for the player.
     * 
     * @param player the player who will own the sandbox
     */
    public void createSandboxedWorld(Player player) {
        UUID uuid = player.getUniqueId();
        // The world name is "sandboxed_" plus the first 8 characters of the UUID, so UUID
        // 123e4567-e89b-... gives "sandboxed_123e4567".
        String worldName = "sandboxed_" + uuid.toString().substring(0, 8);
        // The map entry is only written at the end of the main-thread setup, so this check only
        // stops a second sandbox once the first is fully built.
        if (playerWorlds.containsKey(uuid))
            return;

        String templateName = ConfigHandler.getString("settings.template-world", "world");
        File base = new File(Bukkit.getWorldContainer(), templateName);
        File target = new File(Bukkit.getWorldContainer(), worldName);

        // Copying the template folder is file I/O, so it runs asynchronously; world loading and
        // player changes are sent back to the main thread with runTask, because the Bukkit API
        // must be used from there.
        Bukkit.getScheduler().runTaskAsynchronously(plugin, () -> {
            try {
                FileUtils.copyDirectory(base, target);
                // The copied uid.dat is removed so the new world gets its own identity instead of
                // sharing the template's; a failed delete is logged and creation still goes ahead.
                File uid = new File(target, "uid.dat");
                if (uid.exists() && !uid.delete()) {
                    LoggingUtils.logTranslated("plugin.uid-delete-error", uid.getAbsolutePath());
                }

                Bukkit.getScheduler().runTask(plugin, () -> {
                    WorldCreator creator = new WorldCreator(worldName);
                    World world = creator.createWorld();
                    // The owner gets operator status for their sandbox; onQuit takes it back.
                    player.setOp(true);
                    assert world != null;
                    player.teleport(world.getSpawnLocation());
                    player.getInventory().clear();
                    player.getInventory().setArmorContents(new ItemStack[4]);
                    player.setGameMode(GameMode.SURVIVAL);

                    // Each new sandbox starts at morning with clear weather for 12000 ticks, the
                    // same as the admin reset in onJoin.
                    world.setTime(1000L);
                    world.setStorm(false);
                    world.setThundering(false);
                    world.setClearWeatherDuration(12000);

                    LoggingUtils.sendMessage(player, "messages.welcome");
                    setupBossBar(player);
                    setupScoreboard(player, worldName);
                    setupTablist(player, worldName);
                    // The entry is stored after the UI is set up but before the timer starts, so
                    // deleteWorld, called from the timer, finds the world to remove.
                    playerWorlds.put(uuid, worldName);
                    startWorldTimer(player, worldName);
                });
            } catch (IOException e) {
                // If the copy fails, the player is kicked from the main thread with a
                // creation-error message and no map entries are made.
                Bukkit.getScheduler().runTask(plugin, () -> player
                        .kick(TranslationHandler.getPlayerMessage("messages.creation-error")));
            }
        });
    }

    /**
     * Initialize a boss bar for the player showing remaining sandbox time.
     * 
     * @param player the player to show the boss bar to
     */
    private void setupBossBar(Player player) {
        if (!ConfigHandler.getBoolean("visuals.enable-bossbar", true))
            return;
        UUID uuid = player.getUniqueId();
        // The starting title shows the full session length; startWorldTimer then updates the title
        // and progress every second.
        int duration = ConfigHandler.getInt("settings.duration-seconds", 900);

        String bossPrefix = ConfigHandler.getString("visuals.bossbar-prefix", "Time left:");
        String bossColorName = ConfigHandler.getString("visuals.bossbar-color", "BLUE");
        // An unknown colour name makes valueOf throw, which stops the rest of
        // createSandboxedWorld's main-thread setup, including the timer.
        BarColor barColor = BarColor.valueOf(bossColorName.toUpperCase());

        BossBar bossBar = Bukkit.createBossBar(bossPrefix + " " + formatTime(duration),
                barColor, BarStyle.SOLID);
        bossBar.addPlayer(player);
        bossBars.put(uuid, bossBar);
    }

    /**
     * Setup a sidebar scoreboard displaying user, world, and timer
     * information.
     * 
     * @param player    the player to show the scoreboard to
     * @param worldName the name of the sandbox world (used in scoreboard)
     */
    private void setupScoreboard(Player player, String worldName) {
        if (!ConfigHandler.getBoolean("visuals.enable-scoreboard", true))
            return;

        String rawTitle = ConfigHandler.getString("visuals.scoreboard-title", "Test Session");
        String rawUser = ConfigHandler.getString("visuals.scoreboard-user", "User: %player%");
        String rawWorld = ConfigHandler.getString("visuals.scoreboard-world", "World: %world%");
        String rawTimer = ConfigHandler.getString("visuals.scoreboard-timer", "Time left: %timer%");
        int durationSecond = ConfigHandler.getInt("settings.duration-seconds", 900);

        rawUser = rawUser.replace("%player%", player.getName());
        rawWorld = rawWorld.replace("%world%", worldName);
        rawTimer = rawTimer.replace("%timer%", formatTime(durationSecond));

        // The title is kept as a component, while the lines below are turned into strings, because
        // score entries are keyed by text.
        Component titleComponent = LEGACY_AMPERSAND.deserialize(rawTitle);
        Scoreboard board = Bukkit.getScoreboardManager().getNewScoreboard();
        Objective obj = board.registerNewObjective("session", Criteria.DUMMY, titleComponent);
        obj.setDisplaySlot(DisplaySlot.SIDEBAR);

        String userEntry = LEGACY_SECTION.serialize(LEGACY_AMPERSAND.deserialize(rawUser));
        String worldEntry = LEGACY_SECTION.serialize(LEGACY_AMPERSAND.deserialize(rawWorld));
        String timerEntry = LEGACY_SECTION.serialize(LEGACY_AMPERSAND.deserialize(rawTimer));

        // Scores 3, 2 and 1 set the sidebar order from top to bottom: user, world, timer.
        obj.getScore(userEntry).setScore(3);
        obj.getScore(worldEntry).setScore(2);
        obj.getScore(timerEntry).setScore(1);

        player.setScoreboard(board);
        // The objective is stored so onQuit can tell that this player needs their scoreboard
        // reset.
        scoreboards.put(player.getUniqueId(), obj);
    }

    /**
     * Setup the tab list header and footer showing user, world and session
     * duration.
     * 
     * @param player    the player to show the tab list to
     * @param worldName the name of the sandbox world (used in the footer)
     */
    private void setupTablist(Player player, String worldName) {
        if (!ConfigHandler.getBoolean("visuals.enable-tablist", true))
            return;

        String header = ConfigHandler.getString("visuals.tablist-header",
                "<gradient:#FF8C00:#FB0440>Welcome to Sandboxed</gradient>\n<gray>User:</gray> %player%");
        String footer = ConfigHandler.getString("visuals.tablist-footer",
                "<gray>World:</gray> %world% | <gray>Time Left:</gray> %timer%");

        header = header.replace("%player%", player.getName());
        // Shows the full configured duration until the first timer tick rewrites the footer with
        // the time actually left.
        footer = footer.replace("%world%", worldName).replace("%timer%", formatTime(
                ConfigHandler.getInt("settings.duration-seconds", 900)));

        player.sendPlayerListHeaderAndFooter(
                MiniMessage.miniMessage().deserialize(header + "\n"),
                MiniMessage.miniMessage().deserialize("\n" + footer));
    }

    /**
     * Start a repeating timer task for a player's sandbox which updates boss bar,
     * scoreboard,
     * Tablist and kicks the player when the session ends.
     * 
     * @param player    the player associated with the sandbox
     * @param worldName the name of the sandbox world
     */
    private void startWorldTimer(Player player, String worldName) {
        UUID uuid = player.getUniqueId();
        // Held in a one-element array so the lambda can change the count; the lambda cannot change
        // a captured local variable.
        final int[] remainingSeconds = { ConfigHandler.getInt("settings.duration-seconds", 900) };

        String bossPrefix = ConfigHandler.getString("visuals.bossbar-prefix", "Time left:");
        // Total length kept for the progress ratio: with 900 seconds, 450 remaining gives 0.5 on
        // the bar.
        int duration = remainingSeconds[0];

        // Runs every 20 ticks (about once a second) from the next tick on. With a duration of 900
        // it shows 900 down to 1 over 900 runs, and the 901st run sees 0, kicks the player and
        // deletes the world.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(plugin, () -> {
            // If the owner has gone offline, the world is removed from here as well as from
            // onQuit's delayed task; whichever runs first does the work.
            if (!player.isOnline()) {
                deleteWorld(uuid);
                return;
            }

            // deleteWorld runs after the kick so the timer, bar and world are cleared whatever the
            // quit handler does.
            if (remainingSeconds[0] <= 0) {
                player.kick(TranslationHandler.getPlayerMessage("messages.session-ended"));
                deleteWorld(uuid);
                return;
            }

            // Update bossbar
            if (ConfigHandler.getBoolean("visuals.enable-bossbar", true)) {
                BossBar bar = bossBars.get(uuid);
                if (bar != null) {
                    bar.setTitle(bossPrefix + " " + formatTime(remainingSeconds[0]));
                    bar.setProgress((double) remainingSeconds[0] / duration);
                }
            }

            if (ConfigHandler.getBoolean("visuals.enable-scoreboard", true)) {
                Scoreboard sb = player.getScoreboard();
                // An objective named "session" has to be unregistered before one with that name is
                // registered again; registerNewObjective throws otherwise. This also drops the old
                // timer line, whose text would otherwise remain as a stale entry.
                Objective old = sb.getObjective("session");
                if (old != null)
                    old.unregister();

                // The config is read again on every tick, so changes to these texts show on the
                // next second.
                String rawTitle = ConfigHandler.getString("visuals.scoreboard-title", "Test Session");
                String rawUser = ConfigHandler.getString("visuals.scoreboard-user", "User: %player%")
                        .replace("%player%", player.getName());
                String rawWorld = ConfigHandler.getString("visuals.scoreboard-world", "World: %world%")
                        .replace("%world%", worldName);
                String rawTimer = ConfigHandler.getString("visuals.scoreboard-timer", "Time left: %timer%")
                        .replace("%timer%", formatTime(remainingSeconds[0]));

                Component titleComp = LEGACY_AMPERSAND.deserialize(rawTitle);
                Component userComp = LEGACY_AMPERSAND.deserialize(rawUser);
                Component worldComp = LEGACY_AMPERSAND.deserialize(rawWorld);
                Component timerComp = LEGACY_AMPERSAND.deserialize(rawTimer);

                // The objective is rebuilt on the player's current scoreboard, which is normally
                // the one setupScoreboard gave them.
                Objective updated = sb.registerNewObjective("session", Criteria.DUMMY, titleComp);
                updated.setDisplaySlot(DisplaySlot.SIDEBAR);

                String userEntry = LEGACY_SECTION.serialize(userComp);
                String worldEntry = LEGACY_SECTION.serialize(worldComp);
                String timerEntry = LEGACY_SECTION.serialize(timerComp);

                updated.getScore(userEntry).setScore(3);
                updated.getScore(worldEntry).setScore(2);
                updated.getScore(timerEntry).setScore(1);

                player.setScoreboard(sb);
                // Replaces the stored objective, since the one stored before has just been
                // unregistered.
                scoreboards.put(uuid, updated);
            }

            if (ConfigHandler.getBoolean("visuals.enable-tablist", true)) {
                String header = ConfigHandler.getString("visuals.tablist-header",
                        "<gradient:#FF8C00:#FB0440>Welcome to Sandboxed</gradient>\n<gray>User:</gray> %player%");
                String footer = ConfigHandler.getString("visuals.tablist-footer",
                        "<gray>World:</gray> %world% | <gray>Time Left:</gray> %timer%");

                header = header.replace("%player%", player.getName());
                footer = footer.replace("%world%", worldName).replace("%timer%",
                        formatTime(remainingSeconds[0]));

                // Unlike setupTablist, this adds a newline at both ends of the header and footer,
                // so the spacing changes after the first tick.
                player.sendPlayerListHeaderAndFooter(MiniMessage.miniMessage().deserialize("\n" + header + "\n"),
                        MiniMessage.miniMessage().deserialize("\n" + footer + "\n"));
            }

            // Decremented only after the display is updated, so the first run shows the full
            // duration.
            remainingSeconds[0]--;
        }, 0L, 20L);

        // Stored so deleteWorld can cancel the task; the first run has not happened yet at this
        // point.
        timers.put(uuid, task);
    }
}
