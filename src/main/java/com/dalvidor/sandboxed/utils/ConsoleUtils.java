/*
 * Writes the plugin's startup banner to the log. It first logs an ASCII logo, registered as a
 * temporary translation under a fixed key, and then a block of translated lines with the name,
 * version, first author, active language with the loadedKeys value, and enabled status.
 */
package com.dalvidor.sandboxed.utils;

import org.bukkit.plugin.java.JavaPlugin;

public class ConsoleUtils {

    public static void displayAsciiArt(JavaPlugin plugin) {
        String logoKey = "plugin.logo";

        // In the text block, \s keeps the trailing space on its line, and the closing backslash
        // joins the last art line to the terminator, so the logo ends without a newline.
        TranslationHandler.registerTemporaryTranslation(
                logoKey,
                        """

 ____                  _ _                       _ \s
/ ___|  __ _ _ __   __| | |__   _____  _____  __| |
\\___ \\ / _` | '_ \\ / _` | '_ \\ / _ \\ \\/ / _ \\/ _` |
 ___) | (_| | | | | (_| | |_) | (_) >  <  __/ (_| |
|____/ \\__,_|_| |_|\\__,_|_.__/ \\___/_/\\_\\___|\\__,_|\
"""
        );
        LoggingUtils.logTranslated(logoKey);
    }


    public static void displaySuccessMessage(JavaPlugin plugin) {
        LoggingUtils.logTranslated("plugin.separator");
        LoggingUtils.logTranslated("plugin.name");
        LoggingUtils.logTranslated("plugin.version", plugin.getPluginMeta().getVersion());
        // getFirst throws NoSuchElementException if the plugin metadata lists no authors.
        LoggingUtils.logTranslated("plugin.author", plugin.getPluginMeta().getAuthors().getFirst());
        LoggingUtils.logTranslated("plugin.separator");
        LoggingUtils.logTranslated("plugin.language_loaded", TranslationHandler.getActiveLanguage(),
                TranslationHandler.loadedKeys);
        LoggingUtils.logTranslated("plugin.commands_registered");
        LoggingUtils.logTranslated("plugin.events_registered");
        LoggingUtils.logTranslated("plugin.enabled");
        LoggingUtils.logTranslated("plugin.separator");

    }
}
