/*
 * Base for the plug-in tests. Before each test it tees System.out into a buffer, starts
 * StandInServer in a temporary folder and enables the plug-in. After each test it stops the server
 * and restores System.out. The helpers edit the live config, advance the scheduler one tick at a
 * time, wait for async work and read what each player was shown.
 */
package com.dalvidor.sandboxed;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.apache.commons.io.output.TeeOutputStream;
import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Runs each test on a fresh stand-in server with the plug-in enabled from its plugin.yml. */
abstract class ServerTestBase {
    @TempDir
    Path serverDir;
    Sandboxed plugin;
    private final ByteArrayOutputStream console = new ByteArrayOutputStream();
    private PrintStream systemOut;

    @BeforeEach
    void startServer() throws Exception {
        systemOut = System.out;
        // The tee keeps the output on the real console while the buffer collects it for console().
        System.setOut(new PrintStream(new TeeOutputStream(systemOut, console), true, StandardCharsets.UTF_8));
        StandInServer.start(serverDir.toFile());
        enable();
    }

    @AfterEach
    void stopServer() {
        StandInServer.stop();
        // System.out is restored only after the stop, so output written while stopping is still
        // captured.
        System.setOut(systemOut);
    }

    void enable() throws Exception {
        // Tests that restart the server call this again, which replaces plugin with the new
        // instance.
        plugin = (Sandboxed) StandInServer.enable(getClass().getClassLoader());
    }

    /** What the server printed: its log and what players were shown. */
    String console() {
        return console.toString(StandardCharsets.UTF_8);
    }

    void set(String path, Object value) {
        // Nothing is saved to disk. The change takes effect because ConfigHandler keeps the
        // configuration that getConfig returns.
        plugin.getConfig().set(path, value);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            Bukkit.getScheduler().tick();
        }
    }

    /** Lets async work (the world copy) end, then runs the main-thread part it scheduled. */
    static void settle() throws Exception {
        // Async work runs first, and the next tick then runs what it scheduled on the main thread.
        Bukkit.getScheduler().awaitAsync();
        ticks(1);
    }

    Player joinVerified(String name, String ip) throws Exception {
        set("antibot.verification-mode", "none");
        Player player = StandInServer.join(name, ip);
        settle();
        return player;
    }

    static String sandboxName(Player player) {
        // The name uses the first eight characters of the UUID: 123e4567-e89b-... gives
        // sandboxed_123e4567.
        return "sandboxed_" + player.getUniqueId().toString().substring(0, 8);
    }

    static boolean saw(Player player, String text) {
        // This is a substring match over every line the player was shown, including chat, kicks,
        // the action bar and the HUD.
        return player.shown.stream().anyMatch(line -> line.contains(text));
    }
}
