// Stand-in for Paper 1.21.1's API: the static server facade, answered by the stand-in server.
package org.bukkit;

import com.destroystokyo.paper.profile.PlayerProfile;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import org.bukkit.boss.BarColor;
import org.bukkit.boss.BarStyle;
import org.bukkit.boss.BossBar;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryHolder;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scoreboard.ScoreboardManager;
import standin.StandInServer;

/**
 * unloadWorld ignores save and lets the main world go, whereas Paper saves when asked and refuses
 * the main world.
 */
public final class Bukkit {
    private Bukkit() {
    }

    public static World getWorld(String name) {
        return StandInServer.worlds.get(name);
    }

    public static List<World> getWorlds() {
        return new ArrayList<>(StandInServer.worlds.values());
    }

    public static World createWorld(WorldCreator creator) {
        return StandInServer.createWorld(creator.name(), creator.generator());
    }

    public static boolean unloadWorld(World world, boolean save) {
        if (getOnlinePlayers().stream().anyMatch(p -> p.getWorld() == world)) {
            return false;
        }
        return StandInServer.worlds.remove(world.getName(), world);
    }

    public static File getWorldContainer() {
        return StandInServer.container;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return List.copyOf(StandInServer.players.values());
    }

    public static Player getPlayer(UUID uuid) {
        return StandInServer.players.get(uuid);
    }

    public static BukkitScheduler getScheduler() {
        return StandInServer.scheduler;
    }

    public static PluginManager getPluginManager() {
        return StandInServer.pluginManager;
    }

    public static ScoreboardManager getScoreboardManager() {
        return StandInServer.scoreboardManager;
    }

    /**
     * owner is dropped here; in Paper, the inventory's getHolder returns it.
     */
    public static Inventory createInventory(InventoryHolder owner, int size, Component title) {
        return new Inventory(size, title);
    }

    public static PlayerProfile createProfile(UUID uuid, String name) {
        return new PlayerProfile(uuid, name);
    }

    public static BossBar createBossBar(String title, BarColor color, BarStyle style) {
        return new BossBar(title, color, style);
    }
}
