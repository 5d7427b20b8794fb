/*
 * Follows a sandbox session from join to end. It covers the reset on join, the copy of the
 * template world and the countdown on boss bar, sidebar and tab list. It also covers the kick and
 * world deletion at the end of a session or on quit, the rejoin delay, admins staying in the main
 * world, blocked commands and keeping an owner in his sandbox. World deletion finishes off the
 * main thread, so tests await async work before looking at the disk or the world list.
 */
package com.dalvidor.sandboxed;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.bukkit.Bukkit;
import org.bukkit.GameMode;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class SandboxTest extends ServerTestBase {

    @Test
    void joinAndQuitAreLoggedAndJoinResetsThePlayer() throws Exception {
        Player hank = StandInServer.join("hank", "127.0.0.4");
        // The state is changed after the quit, so only the next join can have restored it.
        StandInServer.quit(hank);
        hank.setHealth(3);
        hank.setFoodLevel(2);
        hank.getInventory().setItem(0, new ItemStack(Material.STONE));
        hank.getInventory().setArmorContents(new ItemStack[] {new ItemStack(Material.STONE), null, null, null});
        ticks(100);

        StandInServer.join("hank", "127.0.0.4");
        assertEquals(20.0, hank.getHealth());
        assertEquals(20, hank.getFoodLevel());
        assertNull(hank.getInventory().getItem(0));
        // A cleared armour slot set is four nulls.
        assertArrayEquals(new ItemStack[4], hank.getInventory().getArmorContents());
        // players.log in the plug-in folder gets one line for each join, with the address, and one
        // for each leave.
        String log = Files.readString(serverDir.resolve("plugins/Sandboxed/players.log"));
        assertTrue(log.contains(" - hank - 127.0.0.4 joined at "), log);
        assertTrue(log.contains(" - hank left at "), log);
    }

    @Test
    void verifiedPlayerGetsACopyOfTheTemplateWorldWithBossBarScoreboardAndTabList() throws Exception {
        // The marker in the template folder shows whether the sandbox was copied from it.
        Files.writeString(serverDir.resolve("world/marker.txt"), "template");
        Player frank = joinVerified("frank", "127.0.0.3");
        String name = sandboxName(frank);
        Path sandbox = serverDir.resolve(name);

        assertEquals("template", Files.readString(sandbox.resolve("marker.txt")));
        // The copy must not keep the template's uid.dat, so the server does not take both folders
        // for one world.
        assertNotEquals(Files.readString(serverDir.resolve("world/uid.dat")), Files.readString(sandbox.resolve("uid.dat")));
        assertEquals(name, frank.getWorld().getName());
        assertTrue(frank.isOp());
        assertEquals(GameMode.SURVIVAL, frank.getGameMode());
        assertTrue(saw(frank, "chat: Welcome to your sandbox!"));
        // With the default duration the countdown starts at 15 minutes.
        assertTrue(saw(frank, "boss bar (BLUE, 100%): Time left: 15m 0s"));
        assertTrue(saw(frank, "sidebar: Test Session: User: frank | World: " + name + " | Time left: 15m 0s"));
        assertTrue(saw(frank, "tab list: Welcome to Sandboxed\nUser: frank / World: " + name + " | Time Left: 15m 0s"));
    }

    @Test
    void sessionCountsDownThenKicksAndDeletesTheWorld() throws Exception {
        set("settings.duration-seconds", 2);
        Player ivy = joinVerified("ivy", "127.0.0.3");
        String name = sandboxName(ivy);
        // With a 2-second session, 21 ticks leave 1 second. The next 20 ticks end the session with
        // a kick.
        ticks(21);
        assertTrue(saw(ivy, "Time left: 0m 1s"));
        assertTrue(saw(ivy, "sidebar: Test Session: User: ivy | World: " + name + " | Time left: 0m 1s"));
        assertTrue(saw(ivy, "tab list: Welcome to Sandboxed\nUser: ivy / World: " + name + " | Time Left: 0m 1s"));
        assertTrue(ivy.isOnline());

        ticks(20);
        assertTrue(saw(ivy, "kicked: Your session has ended."));
        // The world is unloaded and its folder is deleted off the main thread, so the test waits
        // before checking both.
        Bukkit.getScheduler().awaitAsync();
        assertNull(Bukkit.getWorld(name));
        assertFalse(Files.exists(serverDir.resolve(name)));
    }

    @Test
    void quitRemovesTheHudDeletesTheWorldAndAQuickRejoinIsKicked() throws Exception {
        set("settings.rejoin-delay-seconds", 10);
        // The rejoin delay set above is 10 seconds.
        Player jay = joinVerified("jay", "127.0.0.3");
        StandInServer.quit(jay);
        assertFalse(jay.isOp());
        assertTrue(saw(jay, "boss bar removed"));
        assertTrue(saw(jay, "sidebar: (empty)"));

        // After 100 ticks, 5 seconds, the world is already gone, but the rejoin still falls inside
        // the 10-second delay.
        ticks(100);
        Bukkit.getScheduler().awaitAsync();
        assertFalse(Files.exists(serverDir.resolve(sandboxName(jay))));

        StandInServer.join("jay", "127.0.0.3");
        assertFalse(jay.isOnline());
        assertTrue(saw(jay, "kicked: Please wait 10 seconds before joining again."));
    }

    @Test
    void adminStaysInTheMainWorldWithClearWeatherAndAdminHud() throws Exception {
        set("settings.admins", List.of("root"));
        // A storm is set before the admin joins, to show that his join clears the weather.
        World main = Bukkit.getWorld("world");
        main.setStorm(true);
        Player root = StandInServer.join("root", "127.0.0.9");
        ticks(200);

        assertEquals(main, root.getWorld());
        assertFalse(main.hasStorm());
        assertEquals(1000L, main.getTime());
        assertTrue(saw(root, "chat: Welcome, admin."));
        assertTrue(saw(root, "boss bar (RED, 100%): Admin Session"));
        assertTrue(saw(root, "tab list: Welcome to Sandboxed\nUser: root / World: world | Time Left: ∞"));
        assertFalse(saw(root, "Type the code"));
        // Only world and sandbox_limbo exist, so no sandbox was made for the admin.
        assertEquals(2, Bukkit.getWorlds().size());
    }

    @Test
    void blockedCommandsAreCancelledUnlessAnAdminBypassesThem() throws Exception {
        set("settings.admins", List.of("root"));
        Player kim = StandInServer.join("kim", "127.0.0.3");
        // The first word is matched without regard to case and the argument is ignored, so /RELOAD
        // confirm is blocked.
        StandInServer.command(kim, "/RELOAD confirm");
        assertTrue(saw(kim, "chat: That command is blocked here."));
        StandInServer.command(kim, "/spawn");
        assertTrue(saw(kim, "command passed to the server: /spawn"));
        assertFalse(saw(kim, "command passed to the server: /RELOAD"));
        // The namespaced form is also kept from the server; the test only checks that it was not
        // passed on.
        StandInServer.command(kim, "/bukkit:plugins");
        assertFalse(saw(kim, "command passed to the server: /bukkit:plugins"));

        Player root = StandInServer.join("root", "127.0.0.9");
        StandInServer.command(root, "/reload");
        assertTrue(saw(root, "command passed to the server: /reload"));
        set("settings.admins-bypass-blocked-commands", false);
        // Once the bypass is off, admins are blocked like everyone else.
        StandInServer.command(root, "/stop");
        assertTrue(saw(root, "chat: That command is blocked here."));
    }

    @Test
    void sandboxOwnerRespawnsInHisSandboxAndIsSentBackFromOtherWorlds() throws Exception {
        Player lou = joinVerified("lou", "127.0.0.3");
        String name = sandboxName(lou);
        // The teleport into the main world ends in the sandbox, so owners are sent back from other
        // worlds.
        lou.teleport(Bukkit.getWorld("world").getSpawnLocation());
        assertEquals(name, lou.getWorld().getName());
        StandInServer.respawn(lou);
        assertEquals(name, lou.getWorld().getName());
    }
}
