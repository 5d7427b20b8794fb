/*
 * Screens new connections before they are treated as verified players. handleNewPlayer first
 * rate-limits by IP, counting recent joins and current connections from the same address. It then
 * hands the player to verifyPlayer, which picks one of four configured checks: none, gravity, PIN
 * or GUI. The verifying set is the shared "check in progress" flag. Timers, chat-driven completion
 * and GUI clicks all remove the UUID from it, and only the caller whose remove succeeds kicks or
 * passes the player. The per-player maps hold the tasks and inventory so a completed or restarted
 * check can cancel what the previous one scheduled.
 */
package com.dalvidor.sandboxed.antibot;

import com.destroystokyo.paper.profile.PlayerProfile;
import com.destroystokyo.paper.profile.ProfileProperty;
import com.dalvidor.sandboxed.Sandboxed;
import com.dalvidor.sandboxed.listeners.ServerListener;
import com.dalvidor.sandboxed.utils.ConfigHandler;
import com.dalvidor.sandboxed.utils.LoggingUtils;
import com.dalvidor.sandboxed.utils.TranslationHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.SkullMeta;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.scheduler.BukkitTask;

public class AntiBotManager {
    private final Plugin plugin;

    // Tracks each IP address and the timestamps of their recent join attempts.
    private final Map<String, List<Long>> ipJoinMap = new ConcurrentHashMap<>();

    // Stores UUIDs of players currently undergoing verification.
    private final Set<UUID> verifying = ConcurrentHashMap.newKeySet();

    // Per-player tasks and inventories used by the PIN and GUI checks.
    private final Map<UUID, BukkitTask> pinTasks = new ConcurrentHashMap<>();
    /**
     * Repeating action-bar countdown tasks for the PIN check; entries are dropped by the task
     * itself, by the PIN timeout or when a new one is stored.
     */
    private final Map<UUID, BukkitTask> actionBarTasks = new ConcurrentHashMap<>();
    private final Map<UUID, Inventory> guiInventories = new ConcurrentHashMap<>();
    /**
     * One-shot kick timers for the GUI check, cancelled by completeGuiVerification or replaced
     * when the check restarts.
     */
    private final Map<UUID, BukkitTask> guiTimeoutTasks = new ConcurrentHashMap<>();

    /**
     * Texture property value for the head item in the GUI check; it is set on a fresh random-UUID
     * profile, so the head does not depend on any real player's skin.
     */
    private static final String SKULL_TEXTURE = "eyJ0ZXh0dXJlcyI6eyJTS0lOIjp7InVybCI6Imh0dHA6Ly90ZXh0dXJlcy5taW5lY3JhZnQubmV0L3RleHR1cmUvYTc5YTVjOTVlZTE3YWJmZWY0NWM4ZGMyMjQxODk5NjQ5NDRkNTYwZjE5YTQ0ZjE5ZjhhNDZhZWYzZmVlNDc1NiJ9fX0=";

    public AntiBotManager(Sandboxed plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    /**
     * Entry point for a joining player: applies the per-IP join-rate limit, then the per-IP
     * active-connection limit, and only then starts verification; a kick at either step returns
     * without verifying.
     */
    public void handleNewPlayer(Player player) {
        // Get the incoming connection's IP address
        String ip = Objects.requireNonNull(player.getAddress())
                .getAddress().getHostAddress();

        // Get current time in milliseconds
        long now = System.currentTimeMillis();

        // Read anti-spam settings from config
        int maxJoins = ConfigHandler.getInt("antibot.rate-limit.max-joins-per-ip", 3);
        // Seconds, converted to milliseconds below with 1000L so the product is computed as a
        // long.
        int window = ConfigHandler.getInt("antibot.rate-limit.time-window-seconds", 60);

        // Retrieve (or create) the list of timestamps for this IP
        List<Long> joins = ipJoinMap.computeIfAbsent(ip, k -> new ArrayList<>());

        // Remove timestamps older than 'window' seconds and clean up if empty
        joins.removeIf(t -> (now - t) > window * 1000L);
        // An emptied list is dropped from the map here, but the local reference is still used
        // below and is put back once this join is recorded.
        if (joins.isEmpty()) {
            ipJoinMap.remove(ip);
        }

        // Example with max 3 and window 60: joins at 0, 10 and 20 s leave three timestamps, so a
        // join at 30 s is kicked and not recorded. At 61 s the 0 s entry is older than 60000 ms
        // and is dropped, leaving two, so the join passes and is recorded.
        if (joins.size() >= maxJoins) {
            // Kick only when this join would exceed maxJoins within the window
            player.kick(TranslationHandler.getPlayerMessage("messages.antibot-too-many-joins"));
            return;
        }

        // Or record this new join timestamp and proceed with verification
        joins.add(now);
        // This puts back a list that was removed above. Otherwise it is the same list already
        // stored.
        ipJoinMap.put(ip, joins);

        int maxActiveConnections = ConfigHandler.getInt("antibot.rate-limit.max-active-connections-per-ip", 2);

        // Counts online players whose host address equals this IP; players with no address are
        // skipped rather than dereferenced.
        long activeConnections = Bukkit.getOnlinePlayers()
                .stream()
                .filter(p -> p.getAddress() != null && p.getAddress().getAddress().getHostAddress().equals(ip))
                .count();

        // Strictly greater than: with the default limit 2, a count of 2 passes and a count of 3
        // kicks.
        if (activeConnections > maxActiveConnections) {
            player.kick(TranslationHandler.getPlayerMessage("messages.antibot-too-many-active-connections"));
            return;
        }

        // Begin verification when everything looks good
        verifyPlayer(player);
    }

    /**
     * The mode is lowercased, so "PIN" and "pin" match. An unrecognised mode is logged and the
     * player is let through as verified rather than kicked.
     */
    public void verifyPlayer(Player player) {
        String mode = ConfigHandler.getString("antibot.verification-mode", "pin").toLowerCase();
        plugin.getLogger().info("[Sandboxed·AntiBot] verification-mode = " + mode);

        switch (mode) {
            case "none" -> ServerListener.getInstance().handleVerified(player);
            case "gravity" -> startGravityCheck(player);
            case "pin" -> startPinVerification(player);
            case "gui" -> startGuiVerification(player);
            default -> {
                LoggingUtils.logTranslated("messages.invalid-verification-mode", mode);
                ServerListener.getInstance().handleVerified(player);
            }
        }
    }

    /**
     * Drops the player into the air above the limbo spawn and passes them once they land or fall
     * far enough; a client that never moves down is kicked after the timeout.
     */
    private void startGravityCheck(Player player) {
        World limbo = Bukkit.getWorld("sandbox_limbo");
        if (limbo == null) {
            player.kick(TranslationHandler.getPlayerMessage("messages.limbo-not-found"));
            return;
        }

        double startHeight = ConfigHandler.getDouble("antibot.gravity-verification.start-height", 10.0);
        int timeout = ConfigHandler.getInt("antibot.gravity-verification.timeout-seconds", 3);
        double minYDelta = ConfigHandler.getDouble("antibot.gravity-verification.min-y-delta", 3.5);

        UUID uuid = player.getUniqueId();
        Location start = limbo.getSpawnLocation().clone().add(0, startHeight, 0);
        // Example: spawn Y 64 with start height 10 gives a start at 74, and with min delta 3.5
        // falling below 70.5 passes.
        double minY = start.getY() - minYDelta;

        // Added before the timer is created, because the first run cancels itself when the UUID is
        // absent.
        verifying.add(uuid);

        // The teleport runs as a scheduled task; the timer's 40-tick delay below leaves about two
        // seconds before the first position check.
        Bukkit.getScheduler().runTask(plugin, () -> player.teleport(start));

        new BukkitRunnable() {
            // The timer fires every 2 ticks after an initial 40-tick delay, so timeout * 10 runs
            // last the timeout.
            int runs = 0;

            @Override
            public void run() {
                if (!verifying.contains(uuid)) {
                    cancel();
                    return;
                }

                if (!player.isOnline()) {
                    verifying.remove(uuid);
                    cancel();
                    return;
                }

                Location loc = player.getLocation();
                // Counts as grounded when the block 0.1 below the feet is not passable.
                boolean onGround = !loc.subtract(0, 0.1, 0).getBlock().isPassable();
                boolean pass = onGround || loc.getY() < minY;

                if (pass) {
                    verifying.remove(uuid);
                    LoggingUtils.sendMessage(player, "messages.verification-passed");
                    ServerListener.getInstance().handleVerified(player);
                    cancel();
                } else if (runs++ >= timeout * 10) {
                    verifying.remove(uuid);
                    player.kick(TranslationHandler.getPlayerMessage("messages.verification-failed"));
                    cancel();
                }
            }
        }.runTaskTimer(plugin, 40L, 2L);
    }

    /**
     * Shows a random four-digit code and waits for the player to type it in chat; completion comes
     * from the chat listener through completePinVerification, failure from a timeout task.
     */
    private void startPinVerification(Player player) {
        World limbo = Bukkit.getWorld("sandbox_limbo");
        if (limbo == null) {
            player.kick(TranslationHandler.getPlayerMessage("messages.limbo-not-found"));
            return;
        }

        // Zero-padded, so a draw of 7 becomes "0007"; codes range from 0000 to 9999.
        String pin = String.format("%04d", new Random().nextInt(10000));
        int timeout = ConfigHandler.getInt("antibot.pin-verification.timeout-seconds", 15);
        String actionBarFormat = ConfigHandler.getString(
                "antibot.pin-verification.actionbar-format",
                "&f[PIN] Enter the code &x&F&F&8&C&0&0%pin% &f| Time remaining: &x&F&F&8&C&0&0%time%s"
        );
        UUID uuid = player.getUniqueId();
        // A timeout left from a check the player quit would end this one.
        BukkitTask oldTimeout = pinTasks.remove(uuid);
        if (oldTimeout != null) oldTimeout.cancel();
        verifying.add(uuid);
        // The chat listener only intercepts messages from UUIDs present in this map.
        PinVerificationHelper.expecting.put(uuid, pin);

        LoggingUtils.sendMessage(player, "messages.pin-verification-instructions", pin);

        Location spawn = limbo.getSpawnLocation().clone();
        spawn.setY(65.0);
        player.teleport(spawn);

        BukkitRunnable barRunnable = new BukkitRunnable() {
            int secondsLeft = timeout;

            @Override
            public void run() {
                // completePinVerification does not cancel this task, so it stops itself here once
                // the UUID leaves the verifying set.
                if (!player.isOnline() || !verifying.contains(uuid)) {
                    cancel();
                    actionBarTasks.remove(uuid);
                    return;
                }
                // With timeout 15 the bar shows 15 down to 1, one value per run, and then the task
                // ends.
                if (secondsLeft <= 0) {
                    cancel();
                    actionBarTasks.remove(uuid);
                    return;
                }
                String text = actionBarFormat
                        .replace("%pin%", pin)
                        .replace("%time%", String.valueOf(secondsLeft));
                Component comp = LegacyComponentSerializer.legacyAmpersand().deserialize(text);
                player.sendActionBar(comp);
                secondsLeft--;
            }
        };

        // No initial delay, then every 20 ticks (one second).
        BukkitTask barTask = barRunnable.runTaskTimer(plugin, 0L, 20L);
        actionBarTasks.put(uuid, barTask);

        // Timeout in ticks, e.g. 15 s becomes 300 ticks. Only kicks if this task is the one that
        // removes the UUID, so a player who already passed is left alone.
        BukkitTask timeoutTask = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (verifying.remove(uuid)) {
                PinVerificationHelper.expecting.remove(uuid);
                player.kick(TranslationHandler.getPlayerMessage("messages.pin-verification-failed"));
            }
            pinTasks.remove(uuid);
            BukkitTask t = actionBarTasks.remove(uuid);
            if (t != null) t.cancel();
        }, timeout * 20L);
        pinTasks.put(uuid, timeoutTask);
    }

    /**
     * Called from the chat listener on a correct PIN; a repeated or late call does nothing because
     * the verifying remove fails the second time.
     */
    public void completePinVerification(UUID uuid, Player player) {
        if (verifying.remove(uuid)) {
            PinVerificationHelper.expecting.remove(uuid);
            BukkitTask task = pinTasks.remove(uuid);
            if (task != null) task.cancel();
            LoggingUtils.sendMessage(player, "messages.verification-passed");
            ServerListener.getInstance().handleVerified(player);
        }
    }

    /**
     * Returns null when no GUI check is pending for the UUID.
     */
    public Inventory getGuiInventory(UUID uuid) {
        return guiInventories.get(uuid);
    }

    /**
     * Opens an inventory with one clickable head in a random slot; clicking it is expected to lead
     * to completeGuiVerification, while the timeout task kicks a player who does not.
     */
    private void startGuiVerification(Player player) {
        World limbo = Bukkit.getWorld("sandbox_limbo");
        if (limbo == null) {
            player.kick(TranslationHandler.getPlayerMessage("messages.limbo-not-found"));
            return;
        }
        UUID uuid = player.getUniqueId();
        // A timeout left from a check the player quit would end this one.
        BukkitTask oldTimeout = guiTimeoutTasks.remove(uuid);
        if (oldTimeout != null) oldTimeout.cancel();
        verifying.add(uuid);

        LoggingUtils.sendMessage(player, "messages.gui-verification-instructions");

        int size = ConfigHandler.getInt("antibot.gui-verification.inventory-size", 9);
        String rawTitle = ConfigHandler.getString(
                "antibot.gui-verification.title",
                "&x&F&F&8&C&0&0S&x&F&F&7&B&0&8a&x&F&E&6&A&1&0n&x&F&E&5&9&1&8d&x&F&D&4&8&2&0b&x&F&D&3&7&2&8o&x&F&C&2&6&3&0x&x&F&C&1&5&3&8e&x&F&B&0&4&4&0d &x&F&F&8&C&0&0Verification"
        );
        Component title = LegacyComponentSerializer.legacyAmpersand().deserialize(rawTitle);
        Inventory inv = Bukkit.createInventory(null, size, title);

        ItemStack skull = new ItemStack(Material.PLAYER_HEAD);
        SkullMeta meta = (SkullMeta) skull.getItemMeta();
        meta.displayName(Component.text("§aClick me!"));
        PlayerProfile profile = Bukkit.createProfile(UUID.randomUUID(), null);
        profile.setProperty(new ProfileProperty("textures", SKULL_TEXTURE));
        meta.setPlayerProfile(profile);
        skull.setItemMeta(meta);
        // Slot drawn from 0 to size - 1; with the default size 9 that is one of slots 0 to 8.
        inv.setItem(new Random().nextInt(size), skull);

        // Stored before the inventory opens so getGuiInventory can match it as soon as the player
        // sees it.
        guiInventories.put(uuid, inv);

        // Teleport the player to the limbo spawn and open the verification inventory there
        Location spawn = limbo.getSpawnLocation().clone();
        spawn.setY(65.0);
        // Teleport and open run together in one scheduled task, so the inventory opens after the
        // player has been moved.
        Bukkit.getScheduler().runTask(plugin, () -> {
            player.teleport(spawn);
            player.openInventory(inv);
        });

        int timeout = ConfigHandler.getInt("antibot.gui-verification.timeout-seconds", 15);
        // Like the PIN timeout, it only kicks if it wins the remove from the verifying set.
        BukkitTask t = Bukkit.getScheduler().runTaskLater(plugin, () -> {
            if (verifying.remove(uuid)) {
                guiInventories.remove(uuid);
                player.kick(TranslationHandler.getPlayerMessage("messages.gui-verification-failed"));
            }
            guiTimeoutTasks.remove(uuid);
        }, timeout * 20L);
        guiTimeoutTasks.put(uuid, t);
    }

    public void completeGuiVerification(UUID uuid, Player player) {
        // The remove doubles as the guard: a second click or a click after the timeout returns
        // here without side effects.
        if (!verifying.remove(uuid)) return;
        player.closeInventory();
        BukkitTask t = guiTimeoutTasks.remove(uuid);
        if (t != null) t.cancel();
        guiInventories.remove(uuid);
        LoggingUtils.sendMessage(player, "messages.verification-passed");
        ServerListener.getInstance().handleVerified(player);
    }

    public boolean isBeingVerified(UUID uuid) {
        return verifying.contains(uuid);
    }
}
