package com.dalvidor.sandboxed.utils;

import java.util.List;

import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ConfigHandler {
    private static FileConfiguration config;

    /**
     * Writes the default config.yml to the data folder if it is missing, then reads it. The getters
     * return their default when a key is missing or has the wrong type.
     */
    public static void load(JavaPlugin plugin) {
        plugin.saveDefaultConfig();
        config = plugin.getConfig();
    }

    public static int getInt(String path, int def) {
        return config.getInt(path, def);
    }

    public static double getDouble(String path, double def) {
        return config.getDouble(path, def);
    }

    public static String getString(String path, String def) {
        return config.getString(path, def);
    }

    public static boolean getBoolean(String path, boolean def) {
        return config.getBoolean(path, def);
    }

    public static List<String> getStringList(String path) {
        return config.getStringList(path);
    }
}
