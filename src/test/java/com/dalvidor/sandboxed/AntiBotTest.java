/*
 * Drives the anti-bot checks through StandInServer: limits per IP address, then the PIN, GUI and
 * gravity checks. A passed check ends in the player's sandbox, and a failed one ends in a kick on
 * timeout. Time moves only by scheduler ticks, 20 to a second in these timings. settle lets the
 * async world copy finish before a test looks at the player's world. set changes the live config,
 * so a mode set before a join applies to that join.
 */
package com.dalvidor.sandboxed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class AntiBotTest extends ServerTestBase {

    @Test
    void fourthJoinFromOneIpInsideTheWindowIsKicked() throws Exception {
        // Each of the first three joins ends in a quit. The fourth is therefore refused for the
        // count of recent joins, not for the players online.
        for (String name : new String[] {"ann", "ben", "cid"}) {
            StandInServer.quit(StandInServer.join(name, "127.0.0.5"));
        }
        Player fourth = StandInServer.join("dan", "127.0.0.5");
        assertFalse(fourth.isOnline());
        assertTrue(saw(fourth, "kicked: Too many joins from your address"));
    }

    @Test
    void thirdOnlinePlayerFromOneIpIsKicked() throws Exception {
        // There are only three joins, below the four that trip the join count, so the third player
        // is kicked because two players are already online from the address.
        StandInServer.join("eve", "127.0.0.6");
        StandInServer.join("fay", "127.0.0.6");
        Player third = StandInServer.join("gus", "127.0.0.6");
        assertFalse(third.isOnline());
        assertTrue(saw(third, "kicked: Too many players are connected from your address"));
    }

    @Test
    void pinInChatPassesAndWrongPinIsToldButNotBroadcast() throws Exception {
        // The watcher joins from another address, so he can see broadcast chat without being
        // affected by carol's limits.
        Player watcher = StandInServer.join("watcher", "127.0.0.7");
        Player carol = StandInServer.join("carol", "127.0.0.3");
        assertEquals("sandbox_limbo", carol.getWorld().getName());
        // The limbo floor is at y 64, so y 65 means the player stands on it.
        assertEquals(65.0, carol.getLocation().getY());
        String pin = lastPin(carol);
        // Twenty-one ticks cover just over one second, so both the 15s and the 14s action-bar
        // updates have been sent.
        ticks(21);
        assertTrue(saw(carol, "action bar: [PIN] Enter the code " + pin + " | Time remaining: 15s"));
        assertTrue(saw(carol, "action bar: [PIN] Enter the code " + pin + " | Time remaining: 14s"));

        // This picks a code that surely differs from the PIN: 1111 when the PIN is 0000, and 0000
        // otherwise.
        String wrong = pin.equals("0000") ? "1111" : "0000";
        StandInServer.chat(carol, wrong);
        assertTrue(saw(carol, "chat: Wrong code, try again."));
        // The wrong code reaches no other player, so the chat event carrying it was not broadcast.
        assertFalse(saw(watcher, wrong));

        // The spaces around the PIN are ignored, so the check compares the trimmed message.
        StandInServer.chat(carol, " " + pin + " ");
        settle();
        assertTrue(saw(carol, "chat: Verification passed."));
        assertEquals(sandboxName(carol), carol.getWorld().getName());
    }

    @Test
    void noPinBeforeTheTimeoutKicks() throws Exception {
        set("antibot.pin-verification.timeout-seconds", 2);
        Player dave = StandInServer.join("dave", "127.0.0.4");
        // A 2-second timeout is 40 ticks: the player is online after 39 and kicked on the 40th.
        ticks(39);
        assertTrue(dave.isOnline());
        ticks(1);
        assertFalse(dave.isOnline());
        assertTrue(saw(dave, "kicked: You did not enter the code in time."));
    }

    @Test
    void theTimeoutOfACheckLeftByQuittingDoesNotEndTheCheckAfterARejoin() throws Exception {
        Player carol = StandInServer.join("carol", "127.0.0.3");
        set("antibot.verification-mode", "gui");
        // The mode is read at each join, so carol is under the PIN check and erin under the GUI
        // check.
        Player erin = StandInServer.join("erin", "127.0.0.4");
        StandInServer.quit(carol);
        StandInServer.quit(erin);
        ticks(120);
        StandInServer.join("erin", "127.0.0.4");
        set("antibot.verification-mode", "pin");
        StandInServer.join("carol", "127.0.0.3");
        // With the 120 earlier ticks, 320 ticks have passed since the first joins, more than the
        // 15 seconds the PIN countdown starts from. The rejoined checks are only 200 ticks old, so
        // a kick here would come from a timer of the checks abandoned by quitting.
        ticks(200);
        assertTrue(carol.isOnline() && erin.isOnline());

        // lastPin takes the newest instruction, which holds the PIN of the check started by the
        // rejoin.
        StandInServer.chat(carol, lastPin(carol));
        StandInServer.click(erin, headSlot(erin));
        settle();
        assertEquals(sandboxName(carol), carol.getWorld().getName());
        assertEquals(sandboxName(erin), erin.getWorld().getName());
    }

    @Test
    void clickOnTheHeadPassesTheGuiCheckAndOtherClicksAreCancelled() throws Exception {
        set("antibot.verification-mode", "gui");
        Player erin = StandInServer.join("erin", "127.0.0.3");
        ticks(1);
        assertEquals("sandbox_limbo", erin.getWorld().getName());
        int head = headSlot(erin);
        assertEquals(Material.PLAYER_HEAD, erin.openedInventory().getItem(head).getType());

        // This gives another first-row slot, empty because the head is the only item: head 4 gives
        // 5, and head 8 wraps to 0.
        int empty = (head + 1) % 9;
        StandInServer.click(erin, empty);
        assertTrue(saw(erin, "click on slot " + empty + " cancelled"));
        assertEquals("sandbox_limbo", erin.getWorld().getName());

        StandInServer.click(erin, head);
        settle();
        // The click on the head is cancelled too, and it still passes the check.
        assertTrue(saw(erin, "click on slot " + head + " cancelled"));
        assertEquals(sandboxName(erin), erin.getWorld().getName());
    }

    @Test
    void noClickBeforeTheGuiTimeoutKicks() throws Exception {
        set("antibot.verification-mode", "gui");
        set("antibot.gui-verification.timeout-seconds", 1);
        Player finn = StandInServer.join("finn", "127.0.0.3");
        // A 1-second timeout is 20 ticks.
        ticks(20);
        assertFalse(finn.isOnline());
        assertTrue(saw(finn, "kicked: You did not click the head in time."));
    }

    @Test
    void landingOnTheFloorOrFallingFarEnoughPassesTheGravityCheck() throws Exception {
        set("antibot.verification-mode", "gravity");
        Player lander = StandInServer.join("lander", "127.0.0.3");
        Player faller = StandInServer.join("faller", "127.0.0.4");
        ticks(1);
        // The gravity check starts at y 74. lander is put at 65, on the floor, and faller at 70,
        // four blocks lower but above it, and both pass.
        assertEquals(74.0, lander.getLocation().getY());
        lander.teleport(new Location(lander.getWorld(), 0, 65, 0));
        faller.teleport(new Location(faller.getWorld(), 0, 70, 0));
        ticks(40);
        settle();
        assertEquals(sandboxName(lander), lander.getWorld().getName());
        assertEquals(sandboxName(faller), faller.getWorld().getName());
    }

    @Test
    void stayingUpPastTheGravityTimeoutKicks() throws Exception {
        set("antibot.verification-mode", "gravity");
        set("antibot.gravity-verification.timeout-seconds", 1);
        Player floater = StandInServer.join("floater", "127.0.0.3");
        // With a 1-second timeout the player is still online after 30 ticks and gone by 80, so the
        // test bounds the kick only loosely.
        ticks(30);
        assertTrue(floater.isOnline());
        ticks(50);
        assertFalse(floater.isOnline());
        assertTrue(saw(floater, "kicked: Verification failed: you did not fall."));
    }

    @Test
    void unknownVerificationModeIsLoggedAndLetsThePlayerIn() throws Exception {
        set("antibot.verification-mode", "captcha");
        // An unknown mode is logged and the player goes straight to his sandbox, with no check.
        Player gil = StandInServer.join("gil", "127.0.0.3");
        settle();
        assertTrue(console().contains("Unknown verification mode 'captcha'"));
        assertEquals(sandboxName(gil), gil.getWorld().getName());
    }

    /** The PIN of the player's latest check, from the instructions sent to him. */
    private static String lastPin(Player player) {
        // reduce keeps the last matching line, and replaceAll drops every non-digit, so the line
        // must hold no digits but the PIN. There is no instruction line, orElseThrow fails the
        // test.
        return player.shown.stream().filter(line -> line.startsWith("chat: Type the code"))
                .reduce((first, last) -> last).orElseThrow().replaceAll("\\D", "");
    }

    /** The slot of the only item, the head, in the window the player has open. */
    private static int headSlot(Player player) {
        int head = 0;
        // The scan from slot 0 stops at the first item, which is correct only while the head is
        // the only item in the window.
        while (player.openedInventory().getItem(head) == null) {
            head++;
        }
        return head;
    }
}
