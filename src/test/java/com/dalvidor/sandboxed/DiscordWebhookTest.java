/*
 * Checks the Discord notifications against a local HTTP server that queues the body of each
 * request. A join posts a green embed and a leave a red one, and the Admin line follows
 * settings.admins. A join after the server is stopped makes the plug-in log a failed send.
 */
package com.dalvidor.sandboxed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.entity.Player;
import org.junit.jupiter.api.Test;

import standin.StandInServer;

class DiscordWebhookTest extends ServerTestBase {

    private static JsonObject embed(BlockingQueue<String> posts) throws InterruptedException {
        // The posts arrive on the HTTP server's thread, so this waits up to 10 seconds. A timeout
        // gives null, and the parse then fails the test.
        String body = posts.poll(10, TimeUnit.SECONDS);
        JsonObject payload = JsonParser.parseString(body).getAsJsonObject();
        assertEquals("Sandboxed", payload.get("username").getAsString());
        return payload.getAsJsonArray("embeds").get(0).getAsJsonObject();
    }

    @Test
    void joinsAndLeavesArePostedAndAFailureIsLogged() throws Exception {
        BlockingQueue<String> posts = new LinkedBlockingQueue<>();
        // Port 0 lets the system pick a free port, which is read back to build the URL.
        HttpServer webhook = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        webhook.createContext("/hook", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Code 204 with length -1 answers with no body.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        webhook.start();
        String url = "http://127.0.0.1:" + webhook.getAddress().getPort() + "/hook";
        set("discord.discord-notify", true);
        set("discord.discord-webhook-url", url);
        set("settings.admins", List.of("root"));

        Player mia = joinVerified("mia", "127.0.0.8");
        JsonObject join = embed(posts);
        assertEquals("🟢 mia joined the test server", join.get("title").getAsString());
        assertTrue(join.get("description").getAsString().startsWith("**IP:** 127.0.0.8\n**Admin:** false\n"));
        // The colour is the RGB value as a decimal: 65280 is 0x00FF00, green, and 16711680 is
        // 0xFF0000, red.
        assertEquals(65280, join.get("color").getAsInt());

        StandInServer.quit(mia);
        JsonObject leave = embed(posts);
        assertEquals("🔴 mia left the test server", leave.get("title").getAsString());
        assertEquals(16711680, leave.get("color").getAsInt());

        // root is in settings.admins, so his embed says Admin: true without any verification
        // first.
        StandInServer.join("root", "127.0.0.9");
        assertTrue(embed(posts).get("description").getAsString().startsWith("**IP:** 127.0.0.9\n**Admin:** true\n"));

        webhook.stop(0);
        // With the webhook stopped, the post for ned's join cannot connect.
        StandInServer.join("ned", "127.0.0.10");
        // The failure is logged asynchronously, so the console is polled every 50 ms, at most 200
        // times, about 10 seconds.
        for (int i = 0; i < 200 && !console().contains("[Discord Webhook] failed to send"); i++) {
            Thread.sleep(50);
        }
        assertTrue(console().contains("[Discord Webhook] failed to send"));
    }
}
