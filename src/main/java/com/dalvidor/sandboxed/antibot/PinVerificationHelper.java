/*
 * Reads chat from players with a pending PIN check and compares each message with the code
 * AntiBotManager stored. Players without an entry in the shared expecting map chat normally. A
 * match removes the entry and calls completePinVerification, and any other text gets an
 * "incorrect" message.
 */
package com.dalvidor.sandboxed.antibot;

import com.dalvidor.sandboxed.utils.LoggingUtils;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class PinVerificationHelper implements Listener {
    /**
     * Shared with AntiBotManager, which adds entries when a PIN check starts and removes them on
     * timeout or completion.
     */
    public static final Map<UUID, String> expecting = new ConcurrentHashMap<>();

    private final AntiBotManager antiBot;

    public PinVerificationHelper(AntiBotManager antiBot) {
        this.antiBot = antiBot;
    }

    @EventHandler
    public void onChat(AsyncChatEvent event) {
        Player player = event.getPlayer();
        UUID uuid = player.getUniqueId();

        if (!expecting.containsKey(uuid)) {
            return;
        }

        // Cancelled so the guess is not broadcast to other players.
        event.setCancelled(true);

        String expectedPin = expecting.get(uuid);
        // Serialised to plain text and trimmed, so " 0042 " matches "0042".
        String typed = PlainTextComponentSerializer.plainText().serialize(event.message()).trim();

        if (typed.equals(expectedPin)) {
            expecting.remove(uuid);
            antiBot.completePinVerification(uuid, player);
        } else {
            LoggingUtils.sendMessage(player, "messages.pin-verification-incorrect");
        }
    }
}
