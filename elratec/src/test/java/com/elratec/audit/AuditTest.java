/*
 * Tests the audit log: a block break, a placement and an explosion, each driven by a console line,
 * must be listed by cv audit newest first. The listing is also checked with a player filter and
 * with a result limit. Two further actions run before listing, and the expected output shows they
 * add no events.
 */
package com.elratec.audit;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.elratec.ServerHarness;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2846;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AuditTest {
    @TempDir Path dir;

    /** Each line of an event without its time stamp. */
    private static List<String> events(List<String> lines) {
        // Strips a trailing space followed by a time in the form nn-nn nn:nn, so each line can be
        // compared exactly.
        return lines.stream().map(l -> l.replaceAll(" \\d\\d-\\d\\d \\d\\d:\\d\\d$", "")).toList();
    }

    @Test
    void breaksPlacementsAndExplosionsAreListedNewestFirst() throws Exception {
        try (ServerHarness h = new ServerHarness(dir, "{\"web_enabled\": false}")) {
            h.run("join Alice 8 64 8");
            h.run("break Alice 1 63 1");
            // Events are stored in whole seconds, so each one gets a second of its own.
            Thread.sleep(1100);
            h.run("place Alice 1 64 1 oak_planks");
            Thread.sleep(1100);
            h.run("explode 5 60 5 4.0 tnt");

            // Neither a break that is not START_DESTROY_BLOCK nor a failed placement is recorded.
            class_3222 alice = h.server.method_3760().method_14571().get(0);
            // Queued with execute so the call runs on the server thread rather than on the test
            // thread.
            h.server.execute(() -> alice.field_13974.method_14263(new class_2338(2, 63, 2),
                    class_2846.class_2847.field_12971, class_2350.field_11036, 320, 0));
            h.run("place Alice 20 60 20 stone");

            // Three results, newest first: the explosion, the placement, then the break, each as a
            // header line followed by a detail line.
            assertEquals(List.of(
                    "=== Audit Events === (3 results)",
                    "explosion system [5,60,5]",
                    "  power=4.0 source=tnt",
                    "block_place Alice [1,64,1]",
                    "  air → oak_planks",
                    "block_break Alice [1,63,1]",
                    "  stone → air"), events(h.run("cv audit")));
            assertEquals(List.of(
                    "=== Audit Events for Alice === (2 results)",
                    "block_place Alice [1,64,1]",
                    "  air → oak_planks",
                    "block_break Alice [1,63,1]",
                    "  stone → air"), events(h.run("cv audit Alice")));
            // The trailing 1 limits the output to one result, the newest of Alice's events.
            assertEquals(List.of(
                    "=== Audit Events for Alice === (1 results)",
                    "block_place Alice [1,64,1]",
                    "  air → oak_planks"), events(h.run("cv audit Alice 1")));
            assertEquals(List.of("[ElraTec] No audit events. (player: Bob)"), h.run("cv audit Bob"));
        }
    }
}
