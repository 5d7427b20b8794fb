/*
 * Turns a translation key and its {n} arguments into a Component through
 * TranslationHandler.getPlayerMessage. The result goes either to a player or, as plain text, to
 * the console.
 */
package com.dalvidor.sandboxed.utils;

import com.dalvidor.sandboxed.Sandboxed;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;

public class LoggingUtils {

    /** Logs the translated text, without its colour codes, through the plugin's logger. */
    public static void logTranslated(String key, Object... args) {
        // This needs onEnable to have run, since getInstance is null before it.
        Sandboxed.getInstance().getLogger().info(
                PlainTextComponentSerializer.plainText().serialize(TranslationHandler.getPlayerMessage(key, args)));
    }

    public static void sendMessage(Player player, String key, Object... args) {
        player.sendMessage(TranslationHandler.getPlayerMessage(key, args));
    }
}
