// Stand-in for Paper 1.21.1's API: an online player; what his client would show is printed on the console.
package org.bukkit.entity;

import java.net.InetSocketAddress;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.attribute.Attribute;
import org.bukkit.attribute.AttributeInstance;
import org.bukkit.event.player.PlayerChangedWorldEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.PlayerInventory;
import org.bukkit.scoreboard.Scoreboard;
import standin.StandInServer;

public class Player implements HumanEntity {
    /** Every line this player's client was shown, in order. */
    public final List<String> shown = new CopyOnWriteArrayList<>();
    private final String name;
    private final UUID uuid;
    private final PlayerInventory inventory = new PlayerInventory();
    private InetSocketAddress address;
    private Location location;
    private boolean online;
    private boolean op;
    /**
     * Each player starts in adventure here, whereas Paper applies the server's default game mode.
     */
    private GameMode gameMode = GameMode.ADVENTURE;
    private double health = 20;
    private int foodLevel = 20;
    private float saturation = 5;
    private Inventory openInventory;
    /**
     * Each player gets a fresh scoreboard here, whereas Paper starts players on the main
     * scoreboard.
     */
    private Scoreboard scoreboard = Bukkit.getScoreboardManager().getNewScoreboard();

    public Player(String name, UUID uuid) {
        this.name = name;
        this.uuid = uuid;
    }

    /** Called by the stand-in server when this player's client connects. */
    public void connect(InetSocketAddress address, Location spawn) {
        this.address = address;
        this.location = spawn;
        this.online = true;
    }

    public void show(String line) {
        shown.add(line);
        System.out.println("[" + name + "] " + line);
    }

    private static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public String getName() {
        return name;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    public InetSocketAddress getAddress() {
        return online ? address : null;
    }

    public boolean isOnline() {
        return online;
    }

    public Location getLocation() {
        return location.clone();
    }

    public World getWorld() {
        return location.getWorld();
    }

    public boolean teleport(Location to) {
        return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN);
    }

    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        World from = location.getWorld();
        // No PlayerTeleportEvent is fired and the cause is ignored, so, unlike Paper, no listener
        // can cancel or redirect this teleport.
        location = to.clone();
        show("at " + location);
        if (from != to.getWorld()) {
            Bukkit.getPluginManager().callEvent(new PlayerChangedWorldEvent(this));
        }
        return true;
    }

    public void kick(Component reason) {
        if (online) {
            show("kicked: " + plain(reason));
            StandInServer.quit(this);
        }
    }

    /** Called by the stand-in server once this player's quit has been handled. */
    public void disconnect() {
        online = false;
    }

    public void sendMessage(Component message) {
        show("chat: " + plain(message));
    }

    public void sendActionBar(Component message) {
        show("action bar: " + plain(message));
    }

    public void sendPlayerListHeaderAndFooter(Component header, Component footer) {
        show("tab list: " + plain(header).strip() + " / " + plain(footer).strip());
    }

    public PlayerInventory getInventory() {
        return inventory;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        show("inventory opened: " + inventory);
    }

    public Inventory openedInventory() {
        return openInventory;
    }

    public void closeInventory() {
        openInventory = null;
        show("inventory closed");
    }

    public AttributeInstance getAttribute(Attribute attribute) {
        // Gives 20 for any attribute, where Paper returns the entity's own instance or null.
        return new AttributeInstance(20.0);
    }

    public double getHealth() {
        return health;
    }

    public void setHealth(double health) {
        // No range check, unlike Bukkit, which throws for health below zero or above the maximum.
        this.health = health;
    }

    public int getFoodLevel() {
        return foodLevel;
    }

    public void setFoodLevel(int foodLevel) {
        this.foodLevel = foodLevel;
    }

    public void setSaturation(float saturation) {
        this.saturation = saturation;
    }

    public boolean isOp() {
        return op;
    }

    public void setOp(boolean op) {
        this.op = op;
        show(op ? "made a server operator" : "no longer a server operator");
    }

    public GameMode getGameMode() {
        return gameMode;
    }

    public void setGameMode(GameMode gameMode) {
        this.gameMode = gameMode;
    }

    public Scoreboard getScoreboard() {
        return scoreboard;
    }

    public void setScoreboard(Scoreboard scoreboard) {
        this.scoreboard = scoreboard;
        show("sidebar: " + scoreboard);
    }
}
