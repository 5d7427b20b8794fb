/*
 * Tests the start and the stop. The first start writes the config, the language file and the
 * SQLite table, and prints the banner. A second server with its own config gets a glass limbo
 * floor. Sandboxes still open at a stop are deleted on the next start.
 */
package com.dalvidor.sandboxed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dalvidor.sandboxed.utils.TranslationHandler;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class StartStopTest extends ServerTestBase {

    @Test
    void startWritesFilesLogsBannerAndBuildsLimboFromConfig() throws Exception {
        assertTrue(Files.exists(serverDir.resolve("plugins/Sandboxed/config.yml")));
        assertTrue(Files.exists(serverDir.resolve("plugins/Sandboxed/lang/en.yml")));
        String log = console();
        assertTrue(log.contains("\n\\___ \\ / _` | '_ \\ / _` | '_ \\ / _ \\ \\/ / _ \\/ _` |\n"), log);
        assertTrue(log.contains("\n|____/ \\__,_|_| |_|\\__,_|_.__/ \\___/_/\\_\\___|\\__,_|\n"), log);
        assertTrue(log.contains("Version: 1.0.0") && log.contains("Author: Dalvidor"), log);
        // loadedKeys is the count that the English file's load left in TranslationHandler.
        assertTrue(log.contains("Language: en (" + TranslationHandler.loadedKeys + " keys)"), log);
        // The plug-in's SQLite file is opened directly, to check that its pending_worlds table
        // exists.
        try (Connection db = DriverManager.getConnection("jdbc:sqlite:" + serverDir.resolve("plugins/Sandboxed/sandboxed.db"));
             ResultSet table = db.createStatement().executeQuery(
                     "SELECT name FROM sqlite_master WHERE type = 'table' AND name = 'pending_worlds'")) {
            assertTrue(table.next());
        }

        // A second server whose config names another floor block.
        StandInServer.stop();
        Path other = serverDir.resolve("other");
        Files.createDirectories(other.resolve("plugins/Sandboxed"));
        // Only the floor block is written, so every other setting falls back to the defaults in
        // the getters.
        Files.writeString(other.resolve("plugins/Sandboxed/config.yml"), "settings:\n  limbo-floor-block: glass\n");
        StandInServer.start(other.toFile());
        enable();
        World limbo = Bukkit.getWorld("sandbox_limbo");
        // The floor is at y 64, and the blocks above and below are passable, so the floor is one
        // block thick at this spot.
        assertEquals(Material.GLASS, new Location(limbo, 37, 64, -5).getBlock().getType());
        assertTrue(new Location(limbo, 37, 65, -5).getBlock().isPassable());
        assertTrue(new Location(limbo, 37, 63, -5).getBlock().isPassable());
    }

    @Test
    void stopRecordsOpenSandboxesAndTheNextStartDeletesThem() throws Exception {
        Player player = joinVerified("steve", "127.0.0.2");
        File sandbox = serverDir.resolve(sandboxName(player)).toFile();
        assertTrue(sandbox.isDirectory());

        // The stop runs onDisable, which records the open sandbox and removes operator rights.
        StandInServer.stop();
        assertFalse(player.isOp());
        StandInServer.start(serverDir.toFile());
        // Enabling again runs loadAndClearPendingWorlds, which deletes the recorded folder and
        // logs its name.
        enable();

        assertFalse(sandbox.exists());
        assertTrue(console().contains("Deleted world " + sandbox.getName() + " left over from the last stop"));
    }
}
