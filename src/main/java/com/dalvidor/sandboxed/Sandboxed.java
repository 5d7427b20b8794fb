/*
 * Starts and stops the plug-in. onEnable loads the config before the translations, because
 * TranslationHandler reads settings.language through ConfigHandler. It then deletes the worlds
 * recorded at the last stop, builds the limbo world and registers three listeners that share one
 * AntiBotManager. onDisable records the worlds that ServerListener still maps to players, so the
 * next start can delete them.
 */
package com.dalvidor.sandboxed;

import com.dalvidor.sandboxed.antibot.AntiBotManager;
import com.dalvidor.sandboxed.antibot.GuiVerificationHelper;
import com.dalvidor.sandboxed.antibot.PinVerificationHelper;
import com.dalvidor.sandboxed.listeners.ServerListener;
import com.dalvidor.sandboxed.utils.ConfigHandler;
import com.dalvidor.sandboxed.utils.ConsoleUtils;
import com.dalvidor.sandboxed.utils.DatabaseHandler;
import com.dalvidor.sandboxed.utils.EmptyChunkGenerator;
import com.dalvidor.sandboxed.utils.TranslationHandler;

import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.WorldCreator;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Sandboxed extends JavaPlugin {
    /**
     * Set in onEnable and read through getInstance; LoggingUtils reaches the plug-in's logger this
     * way.
     */
    private static Sandboxed instance;
    private DatabaseHandler databaseHandler;
    private ServerListener serverListener;

    public static Sandboxed getInstance() {
        return instance;
    }

    @Override
    public void onEnable() {
        // This is set first so that any later step can log through LoggingUtils.
        instance = this;
        ConfigHandler.load(this);
        TranslationHandler.load(this);
        ConsoleUtils.displayAsciiArt(this);

        // Worlds left open at the last stop are deleted before anything else is loaded.
        databaseHandler = new DatabaseHandler(this);
        databaseHandler.initializeDatabase();
        databaseHandler.loadAndClearPendingWorlds();

        // The void world where players wait during the anti-bot checks.
        new WorldCreator("sandbox_limbo").generator(new EmptyChunkGenerator()).createWorld();

        // The join listener and both verification helpers get this one manager, so the GUI helper
        // compares clicks against the inventory that this same manager holds for the player.
        AntiBotManager antiBotManager = new AntiBotManager(this);
        serverListener = new ServerListener(antiBotManager);
        PluginManager pluginManager = Bukkit.getPluginManager();
        pluginManager.registerEvents(serverListener, this);
        pluginManager.registerEvents(new PinVerificationHelper(antiBotManager), this);
        pluginManager.registerEvents(new GuiVerificationHelper(antiBotManager), this);

        ConsoleUtils.displaySuccessMessage(this);
    }

    @Override
    public void onDisable() {
        // The map is keyed by owner UUID. It is written before the deop loop, so every open
        // sandbox is recorded.
        databaseHandler.savePendingWorlds(serverListener.getPlayerWorlds(), serverListener);
        // Sandbox owners still online lose the operator rights their sandbox gave them.
        for (UUID uuid : serverListener.getPlayerWorlds().keySet()) {
            // Owners who have already left give null here, so only online owners are deopped.
            Player player = Bukkit.getPlayer(uuid);
            if (player != null) player.setOp(false);
        }
    }
}
