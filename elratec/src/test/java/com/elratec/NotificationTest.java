/*
 * Tests backup notifications by pointing the three webhook keys at a local Receiver and running cv
 * backup through ServerHarness. Each captured request must be a JSON POST, and its body is parsed
 * and checked per hook path. After notify_on_backup_success is set to false, another backup must
 * add no requests.
 */
package com.elratec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NotificationTest {
    @TempDir Path dir;

    @Test
    void backupSendsDiscordSlackAndFeishuOnlyWhenEnabled() throws Exception {
        // Every hook is answered with 204, a success status with no body.
        try (Receiver hooks = new Receiver(r -> 204)) {
            String config = String.format("{\"web_enabled\": false, \"notify_on_backup_success\": true,"
                    + " \"notify_discord_webhook\": \"%s\", \"notify_slack_webhook\": \"%s\", \"notify_feishu_webhook\": \"%s\"}",
                    hooks.url("/discord"), hooks.url("/slack"), hooks.url("/feishu"));
            try (ServerHarness h = new ServerHarness(dir, config)) {
                h.run("cv backup");
                // The requests may arrive after the console command returns, so this polls until
                // all three are in.
                hooks.await(3);
                Map<String, JsonObject> bodies = new HashMap<>();
                for (Receiver.Request r : hooks.requests) {
                    assertEquals("POST", r.method());
                    assertEquals("application/json", r.headers().getFirst("Content-Type"));
                    // Bodies are keyed by request path, so each hook is checked by its own path
                    // whatever order the requests came in.
                    bodies.put(r.path(), JsonParser.parseString(new String(r.body(), StandardCharsets.UTF_8)).getAsJsonObject());
                }
                JsonObject embed = bodies.get("/discord").getAsJsonArray("embeds").get(0).getAsJsonObject();
                assertEquals("ElraTec Backup Complete", embed.get("title").getAsString());
                assertEquals(5763719, embed.get("color").getAsInt());
                assertTrue(embed.get("description").getAsString().startsWith("Snapshots finalized."));
                assertTrue(bodies.get("/slack").get("text").getAsString().contains("ElraTec Backup Complete\n"));
                assertEquals("text", bodies.get("/feishu").get("msg_type").getAsString());
                assertTrue(bodies.get("/feishu").getAsJsonObject("content").get("text").getAsString()
                        .startsWith("ElraTec Backup Complete\nSnapshots finalized."));

                h.run("cv config notify_on_backup_success false");
                h.run("cv backup");
                // There is no request to wait for here, so a fixed pause stands in; the count must
                // still be the 3 from the first backup.
                Thread.sleep(1000);
                assertEquals(3, hooks.requests.size());
            }
        }
    }
}
