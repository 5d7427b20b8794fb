/*
 * Handles clicks in the anti-bot verification window. Only the inventory that AntiBotManager holds
 * for the clicking player is handled, and a click on a player head in it completes that player's
 * check.
 */
package com.dalvidor.sandboxed.antibot;

import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.ItemStack;

public class GuiVerificationHelper implements Listener {
    private final AntiBotManager antiBot;

    public GuiVerificationHelper(AntiBotManager antiBot) {
        this.antiBot = antiBot;
    }

    @EventHandler
    public void onClick(InventoryClickEvent event) {
        // The check uses identity, so another inventory with the same items is ignored. Clicks
        // from non-players are skipped before their UUID is used.
        if (!(event.getWhoClicked() instanceof Player player)
                || event.getInventory() != antiBot.getGuiInventory(player.getUniqueId())) {
            return;
        }

        // Every click in the verification inventory is cancelled, so nothing can be taken out of it.
        event.setCancelled(true);

        ItemStack item = event.getCurrentItem();
        // An empty slot gives a null item, so only the head completes the check.
        if (item != null && item.getType() == Material.PLAYER_HEAD) {
            antiBot.completeGuiVerification(player.getUniqueId(), player);
        }
    }
}
