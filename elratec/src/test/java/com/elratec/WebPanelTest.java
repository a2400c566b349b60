/*
 * Tests the web panel's HTTP API against a server that binds a free local port with the token
 * "secret". Requests go out through java.net.http, carrying the token as a bearer header or as a
 * query parameter. Console lines build two snapshots and one audit event, and a player in a second
 * world adds a third snapshot. The test then checks authentication, listing and filters, diff and
 * restore answers.
 */
package com.elratec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WebPanelTest {
    @TempDir Path dir;
    private final HttpClient http = HttpClient.newHttpClient();
    private int port;

    /**
     * Sends a request with no body; a null token sends no Authorization header, which the 401
     * checks rely on.
     */
    private HttpResponse<String> call(String method, String path, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, HttpRequest.BodyPublishers.noBody());
        if (token != null) request.header("Authorization", "Bearer " + token);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Sends a GET with the configured token and fails with the response body as the message on any
     * status other than 200.
     */
    private JsonElement get(String path) throws Exception {
        HttpResponse<String> response = call("GET", path, "secret");
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body());
    }

    @Test
    void apiNeedsTheTokenAndAnswersFromTheIndex() throws Exception {
        // Binds port 0 to learn a free port, then closes the socket so the panel can bind that
        // port.
        try (ServerSocket free = new ServerSocket(0)) { port = free.getLocalPort(); }
        String config = "{\"web_bind\": \"127.0.0.1\", \"web_port\": " + port + ", \"web_token\": \"secret\"}";
        try (ServerHarness h = new ServerHarness(dir, config)) {
            assertEquals(401, call("GET", "/api/status", null).statusCode());
            assertEquals(401, call("GET", "/api/status", "wrong").statusCode());
            assertEquals(200, call("GET", "/api/status?token=secret", null).statusCode());
            assertTrue(get("/api/status").getAsJsonObject().get("running").getAsBoolean());
            // The page itself is served without a token and contains the token input field.
            HttpResponse<String> page = call("GET", "/", null);
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("id=\"token\""));

            h.run("join Alice 8 64 8");
            h.run("save-all");
            h.awaitBackup();
            h.run("cv backup");
            // Block x = 20 lies in chunk 1, so the snapshot opened after cv backup gets only that
            // chunk.
            h.run("break Alice 20 40 5");
            h.run("save-all");
            h.awaitBackup();

            JsonArray snapshots = get("/api/snapshots").getAsJsonArray();
            assertEquals(2, snapshots.size());
            // The list is newest first: entry 0 is snapshot 2 with its one chunk, and entry 1 is
            // the first save's 9 chunks.
            assertEquals(2, snapshots.get(0).getAsJsonObject().get("id").getAsLong());
            assertEquals(9, snapshots.get(1).getAsJsonObject().get("chunkCount").getAsInt());
            assertEquals(1, snapshots.get(0).getAsJsonObject().get("chunkCount").getAsInt());
            assertEquals(2, get("/api/snapshots?from=0&to=99999999999").getAsJsonArray().size());
            // A range ending at second 1 lies before every creation time, so nothing matches.
            assertEquals(0, get("/api/snapshots?from=0&to=1").getAsJsonArray().size());

            JsonArray audit = get("/api/audit").getAsJsonArray();
            assertEquals(1, audit.size());
            JsonObject event = audit.get(0).getAsJsonObject();
            assertEquals("block_break", event.get("eventType").getAsString());
            assertEquals("Alice", event.get("playerName").getAsString());
            assertEquals(0, get("/api/audit?player=Bob").getAsJsonArray().size());

            // Block (20, 40, 5) lies in chunk (20 >> 4, 5 >> 4) = (1, 0) and section 40 >> 4 = 2,
            // which is what the first changed section reports.
            JsonObject diff = get("/api/diff?older=1&newer=2").getAsJsonObject();
            assertEquals(1, diff.get("changedChunks").getAsInt());
            JsonObject section = diff.getAsJsonArray("sections").get(0).getAsJsonObject();
            assertEquals(1, section.get("chunkX").getAsInt());
            assertEquals(0, section.get("chunkZ").getAsInt());
            assertEquals(2, section.get("sectionY").getAsInt());
            // Snapshot 3 holds the nether's chunk (1, 0), which snapshot 2 holds in the overworld;
            // the two are not compared.
            class_3218 nether = h.server.method_3847(class_1937.field_25180);
            // Neo is put straight into that world's player list at x = 24, z = 8, which is inside
            // chunk (1, 0).
            nether.method_18456().add(new class_3222(nether, "Neo", 24, 64, 8));
            h.run("save-all");
            h.awaitBackup();
            assertEquals(0, get("/api/diff?older=2&newer=3").getAsJsonObject().get("totalChunks").getAsInt());

            // The restore call answers 404 for an unknown snapshot id and 400 for a coordinate
            // that is non-numeric or missing.
            assertEquals(404, call("POST", "/api/restore?id=999&x1=0&z1=0&x2=15&z2=15", "secret").statusCode());
            assertEquals(400, call("POST", "/api/restore?id=1&x1=zero&z1=0&x2=15&z2=15", "secret").statusCode());
            assertEquals(400, call("POST", "/api/restore?id=1", "secret").statusCode());
            // Blocks 16..31 by 0..15 cover only chunk (1, 0), the single chunk snapshot 2 holds,
            // so one chunk is restored.
            HttpResponse<String> restore = call("POST", "/api/restore?id=2&x1=16&z1=0&x2=31&z2=15", "secret");
            assertEquals(200, restore.statusCode(), restore.body());
            assertEquals(1, JsonParser.parseString(restore.body()).getAsJsonObject().get("chunksRestored").getAsInt());
        }
    }
}
