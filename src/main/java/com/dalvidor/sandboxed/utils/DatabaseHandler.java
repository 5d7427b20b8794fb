/*
 * Records per-player world folder names in a SQLite table so the folders can later be deleted from
 * disk. initializeDatabase creates the table and has to run before the other two methods.
 * savePendingWorlds writes rows, and loadAndClearPendingWorlds deletes each listed folder under
 * the server world container and then empties the table. Every method opens and closes its own
 * connection and reports SQL failures through a translated log message instead of throwing.
 */
package com.dalvidor.sandboxed.utils;

import com.dalvidor.sandboxed.listeners.ServerListener;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class DatabaseHandler {

    private final JavaPlugin plugin;

    public DatabaseHandler(JavaPlugin plugin) {
        this.plugin = plugin;
    }

    /**
     * A fresh connection is opened on each call, using the absolute path of sandboxed.db inside
     * the plugin data folder in the SQLite URL.
     */
    private Connection getConnection() throws SQLException {
        File dbFile = new File(plugin.getDataFolder(), "sandboxed.db");
        return DriverManager.getConnection("jdbc:sqlite:" + dbFile.getAbsolutePath());
    }

    public void initializeDatabase() {
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement()) {
            stmt.executeUpdate("CREATE TABLE IF NOT EXISTS pending_worlds (uuid TEXT PRIMARY KEY, world TEXT)");
        } catch (SQLException e) {
            LoggingUtils.logTranslated("database.error", e.getMessage());
        }
    }

    public void loadAndClearPendingWorlds() {
        // Folders that do not exist are skipped without a message, and a failed delete is logged
        // before the loop moves on to the next row.
        try (Connection conn = getConnection(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT world FROM pending_worlds")) {
            while (rs.next()) {
                String worldName = rs.getString("world");
                File folder = new File(Bukkit.getWorldContainer(), worldName);
                if (folder.exists()) {
                    try {
                        FileUtils.deleteDirectory(folder);
                        LoggingUtils.logTranslated("world.deleted", worldName);
                    } catch (IOException e) {
                        LoggingUtils.logTranslated("world.delete.error", worldName, e.getMessage());
                    }
                }
            }
            // This runs after the loop, so every row is removed whether or not its folder existed
            // or was deleted.
            stmt.executeUpdate("DELETE FROM pending_worlds");
        } catch (SQLException e) {
            LoggingUtils.logTranslated("database.error", e.getMessage());
        }
    }

    public void savePendingWorlds(Map<UUID, String> playerWorlds, ServerListener listener) {
        // INSERT OR REPLACE keys on uuid, so saving a player who already has a row overwrites its
        // world name instead of failing on the primary key.
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement("INSERT OR REPLACE INTO pending_worlds (uuid, world) VALUES (?, ?)")) {
            for (UUID uuid : playerWorlds.keySet()) {
                // Entries for which the listener reports an admin are left out, as are entries
                // whose world name is null.
                if (listener.isAdmin(Bukkit.getPlayer(uuid))) continue;
                String worldName = playerWorlds.get(uuid);
                if (worldName != null) {
                    ps.setString(1, uuid.toString());
                    ps.setString(2, worldName);
                    ps.addBatch();
                }
            }
            // All collected rows go to the database in one batch. An empty map adds nothing to it.
            ps.executeBatch();
        } catch (SQLException e) {
            LoggingUtils.logTranslated("database.error", e.getMessage());
        }
    }
}
