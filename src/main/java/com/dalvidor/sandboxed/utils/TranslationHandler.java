package com.dalvidor.sandboxed.utils;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class TranslationHandler {
    public static int loadedKeys;
    private static final Map<String, String> translations = new ConcurrentHashMap<>();
    private static String activeLanguage;

    /**
     * Loads lang/<settings.language>.yml from the data folder, writing the bundled file there first if
     * it is missing.
     */
    public static void load(JavaPlugin plugin) {
        activeLanguage = ConfigHandler.getString("settings.language", "en");
        String path = "lang/" + activeLanguage + ".yml";
        File file = new File(plugin.getDataFolder(), path);
        if (!file.exists()) {
            plugin.saveResource(path, false);
        }

        YamlConfiguration yaml = YamlConfiguration.loadConfiguration(file);
        translations.clear();
        for (String key : yaml.getKeys(true)) {
            if (yaml.get(key) instanceof String text) {
                translations.put(key, text);
            }
        }
        loadedKeys = translations.size();
    }

    /**
     * Returns the text of the key with {0}, {1}... replaced by the arguments in order. An unknown key
     * is returned as it is.
     */
    public static String translate(String key, Object... args) {
        String text = translations.getOrDefault(key, key);
        for (int i = 0; i < args.length; i++) {
            text = text.replace("{" + i + "}", String.valueOf(args[i]));
        }
        return text;
    }

    /** The translated text with its &amp; colour codes applied. */
    public static Component getPlayerMessage(String key, Object... args) {
        return LegacyComponentSerializer.legacyAmpersand().deserialize(translate(key, args));
    }

    public static void registerTemporaryTranslation(String key, String text) {
        translations.put(key, text);
    }

    public static String getActiveLanguage() {
        return activeLanguage;
    }
}
