/*
 * Tests the config command and the config file by writing a given elratec.json into a temporary
 * folder, starting a server on it through ServerHarness, running console lines and reading the
 * file back with Gson. One test sets keys and checks the listing, the saved file and the schedule
 * text those keys feed. The other starts on a malformed file and on an empty one and checks that
 * defaults apply.
 */
package com.elratec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigTest {
    @TempDir Path dir;

    /**
     * Reads the file from disk on every call, so each assertion sees what the last command saved
     * rather than an earlier copy.
     */
    private JsonObject file() throws Exception {
        return JsonParser.parseString(Files.readString(dir.resolve("config/elratec.json"))).getAsJsonObject();
    }

    @Test
    void configShowsChangesSavesAndReloads() throws Exception {
        // The token is set here so the test can check two things: the listing masks it, and saving
        // an unrelated key keeps it in the file.
        try (ServerHarness h = new ServerHarness(dir, "{\"web_enabled\": false, \"web_token\": \"hidden-token\"}")) {
            String shown = String.join("\n", h.run("cv config"));
            assertTrue(shown.contains("rescue = (0, 70, 0)"));
            assertTrue(shown.contains("web_token = *** (set)"));
            assertFalse(shown.contains("hidden-token"));

            assertEquals(List.of("[ElraTec] rescue_x = 12 (saved)"), h.run("cv config rescue_x 12"));
            assertEquals(12, file().get("rescue_x").getAsInt());
            assertEquals("hidden-token", file().get("web_token").getAsString());
            assertTrue(String.join("\n", h.run("cv config")).contains("rescue = (12, 70, 0)"));

            // An interval of 0 gives the disabled message. Once the cron key and a positive
            // interval are set, both appear in one line.
            h.run("cv config schedule_interval_minutes 0");
            assertEquals(List.of("[ElraTec] Scheduled backup is disabled (interval ≤ 0)."), h.run("cv schedule"));
            h.run("cv config schedule_cron 0 4 * * *");
            h.run("cv config schedule_interval_minutes 45");
            assertEquals(List.of("[ElraTec] Scheduled every 45 minutes (cron: 0 4 * * *), only when players online."), h.run("cv schedule"));

            assertEquals(List.of("[ElraTec] Unknown config key: nope."), h.run("cv config nope 1"));
            // A non-numeric value prints an error naming NumberFormatException and leaves both the
            // saved rescue_y and the shown rescue point at 70.
            assertTrue(h.run("cv config rescue_y high").get(0).contains("NumberFormatException"));
            assertEquals(70, file().get("rescue_y").getAsInt());
            assertTrue(String.join("\n", h.run("cv config")).contains("rescue = (12, 70, 0)"));
        }
    }

    @Test
    void anUnreadableFileIsLeftAsItIsAndAnEmptyOneGetsTheDefaults() throws Exception {
        // The missing comma makes the JSON unparsable, yet the server starts with default values
        // and leaves the file exactly as written.
        String typo = "{\"web_enabled\": false\n \"rescue_x\": 12}";
        try (ServerHarness h = new ServerHarness(dir.resolve("typo"), typo)) {
            assertTrue(String.join("\n", h.run("cv config")).contains("rescue = (0, 70, 0)"));
        }
        assertEquals(typo, Files.readString(dir.resolve("typo/config/elratec.json")));

        // An empty string is written as the file, and start-up then fills it with the default
        // keys.
        try (ServerHarness h = new ServerHarness(dir.resolve("empty"), "")) {
            assertTrue(String.join("\n", h.run("cv config")).contains("rescue = (0, 70, 0)"));
        }
        assertTrue(Files.readString(dir.resolve("empty/config/elratec.json")).contains("\"rescue_x\": 0"));
    }
}
