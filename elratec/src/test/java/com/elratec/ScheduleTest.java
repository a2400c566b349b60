/*
 * Tests the schedule command: its status text, a manual run that thins snapshots by age layer, and
 * the timed run that waits until a player is online. Snapshots are made by breaking one block and
 * saving once per round. Their created_at values are then rewritten in the SQLite index through
 * ServerHarness.query, which places each snapshot in a chosen retention layer.
 */
package com.elratec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ScheduleTest {
    @TempDir Path dir;

    /** Creates n snapshots of one changed chunk each. */
    private static void snapshots(ServerHarness h, int n) throws Exception {
        h.run("join Alice 8 64 8");
        // Block x runs from 0 to 6 across the rounds, all inside chunk 0. Each round therefore
        // changes one chunk, and cv backup finalizes it so the next save opens a new snapshot.
        for (int i = 0; i < n; i++) {
            h.run("break Alice " + i + " 40 0");
            h.run("save-all");
            h.awaitBackup();
            h.run("cv backup");
        }
    }

    private static void age(ServerHarness h, long id, long createdAt) throws Exception {
        // RETURNING id makes the UPDATE produce a result set, which query needs because it calls
        // executeQuery.
        h.query("UPDATE snapshots SET created_at=? WHERE id=? RETURNING id", createdAt, id);
    }

    @Test
    void scheduleNowSnapshotsAndRetentionThinsOutByLayer() throws Exception {
        try (ServerHarness h = new ServerHarness(dir, "{\"web_enabled\": false}")) {
            assertEquals(List.of("[ElraTec] Scheduled every 30 minutes, only when players online."), h.run("cv schedule"));
            snapshots(h, 7);
            long now = System.currentTimeMillis() / 1000;
            // Start of the epoch day ten days back. For example, now = 864000050 gives 864000050 /
            // 86400 = 10000, and (10000 - 10) * 86400 = 863136000.
            long day = (now / 86400 - 10) * 86400;
            // Start of the hour 48 hours back, so #4 and #5 share one hour.
            long hour = (now / 3600 - 48) * 3600;
            age(h, 1, now - 40 * 86400L);   // older than the daily window: deleted
            age(h, 2, day + 100);           // the same day as #3, which is newer: deleted
            age(h, 3, day + 200);
            age(h, 4, hour + 10);           // the same hour as #5, which is newer: deleted
            age(h, 5, hour + 20);
            age(h, 6, now - 3600);          // inside the keep-all window
            h.run("break Alice 30 40 0");
            h.run("save-all");
            h.awaitBackup();

            // The break and save just before this opened snapshot 8, the only open one, so exactly
            // one snapshot is finalized before retention runs.
            assertEquals(List.of("[ElraTec] Manually triggered scheduled snapshot. Finalized 1 snapshot(s). Next chunk will start a fresh snapshot."),
                    h.run("cv schedule now"));
            // Newest first, with five of the eight kept: 8, 7 and 6 (inside the keep-all window),
            // 5 (newest of its hour) and 3 (newest of its day).
            assertEquals(List.of("8", "7", "6", "5", "3"), h.query("SELECT id FROM snapshots ORDER BY id DESC"));

            // When every snapshot is past the daily window, one is still kept.
            h.query("UPDATE snapshots SET created_at=? RETURNING id", now - 40 * 86400L);
            h.run("cv schedule now");
            assertEquals(1, h.query("SELECT id FROM snapshots").size());
        }
    }

    @Test
    void timedSnapshotIsSkippedWhileNobodyIsOnline() throws Exception {
        try (ServerHarness h = new ServerHarness(dir, "{\"web_enabled\": false, \"snapshot_idle_seconds\": 3600}")) {
            h.run("join Alice 8 64 8");
            h.run("join Bob 40 64 40");
            h.run("leave Bob");
            h.run("leave Alice");
            h.run("save-all");
            h.awaitBackup();
            h.run("cv config schedule_interval_minutes 1");
            // Just over one interval passes with nobody online, so the open snapshot must stay
            // unfinalized.
            Thread.sleep(62_000);
            assertEquals(List.of("0"), h.query("SELECT finalized FROM snapshots"));

            h.run("join Alice 8 64 8");
            // With Alice online, the next one-minute run finalizes the snapshot and leaves none
            // open.
            Thread.sleep(60_000);
            assertEquals(List.of("1"), h.query("SELECT finalized FROM snapshots"));
            assertTrue(h.run("cv status").get(1).contains("Open Snapshots: 0"));
        }
    }
}
