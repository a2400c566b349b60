/*
 * Starts a server with no config file and checks three things: start-up writes a config with a
 * 32-character web_token, creates the SQLite index at schema version 3, and reports the backup
 * engine as running.
 */
package com.elratec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StartTest {
    @TempDir Path dir;

    @Test
    void loadAndStartCreateConfigAndIndexAndRunTheEngine() throws Exception {
        try (ServerHarness h = new ServerHarness(dir, null)) {
            String token = JsonParser.parseString(Files.readString(dir.resolve("config/elratec.json")))
                    .getAsJsonObject().get("web_token").getAsString();
            assertEquals(32, token.length());
            assertEquals(List.of("3"), h.query("SELECT value FROM meta WHERE key='schema_version'"));
            assertTrue(String.join("\n", h.run("cv status")).contains("Running: ✓"));
        }
    }
}
