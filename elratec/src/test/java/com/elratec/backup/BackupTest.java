/*
 * Tests the streaming backup. Each save-all queues chunks, which are stored zstd-compressed under
 * snap-N with one row per chunk in the SQLite index. Snapshots are finalized when idle or by cv
 * backup. The tests compare stored bytes with the recorded hash and sizes, and check that
 * unchanged chunks are not stored again. They also cover the list, status and delete commands, and
 * check that chunks of deleted snapshots are stored again.
 */
package com.elratec.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elratec.ServerHarness;
import com.github.luben.zstd.Zstd;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BackupTest {
    @TempDir Path dir;

    @Test
    void saveStoresChangedChunksOnlyAndIdleSnapshotsAreFinalized() throws Exception {
        try (ServerHarness h = new ServerHarness(dir, "{\"web_enabled\": false, \"snapshot_idle_seconds\": 1}")) {
            h.run("join Alice 8 64 8");
            h.run("save-all");
            h.awaitBackup();
            List<String> rows = h.query("SELECT chunk_x, chunk_z, hash, stored_path, raw_bytes, zst_bytes FROM snapshot_chunks WHERE snapshot_id=1");
            assertEquals(9, rows.size());
            for (String row : rows) {
                // Columns split on spaces: 0 chunk_x, 1 chunk_z, 2 hash, 3 stored_path, 4
                // raw_bytes, 5 zst_bytes.
                String[] c = row.split(" ");
                assertEquals("chunk-" + c[0] + "-" + c[1] + ".zst", c[3]);
                byte[] zst = Files.readAllBytes(dir.resolve("elratec/backups/snap-1").resolve(c[3]));
                byte[] nbt = Zstd.decompress(zst, (int) Zstd.decompressedSize(zst));
                // The recorded hash is the lower-case hex SHA-256 of the decompressed chunk bytes.
                assertEquals(c[2], HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(nbt)));
                // raw_bytes must equal the decompressed length, and zst_bytes the length of the
                // stored file.
                assertEquals(List.of(c[4], c[5]), List.of(String.valueOf(nbt.length), String.valueOf(zst.length)));
            }

            // With snapshot_idle_seconds set to 1, a 1.5 s wait lets the idle check finalize
            // snapshot 1.
            Thread.sleep(1500);
            assertEquals(List.of("1 1 9"), h.query("SELECT id, finalized, chunk_count FROM snapshots"));
            assertTrue(h.run("cv status").get(1).contains("Open Snapshots: 0"));

            h.run("save-all");
            h.awaitBackup();
            // A second save with nothing changed adds no rows, so the count stays at 9.
            assertEquals(List.of("9"), h.query("SELECT COUNT(*) FROM snapshot_chunks"));

            h.run("break Alice 20 40 5");
            h.run("save-all");
            h.awaitBackup();
            // Only the edited chunk, (20 >> 4, 5 >> 4) = (1, 0), goes into the new snapshot 2.
            assertEquals(List.of("2 1 0 chunk-1-0.zst"), h.query("SELECT snapshot_id, chunk_x, chunk_z, stored_path FROM snapshot_chunks WHERE snapshot_id=2"));
            assertTrue(Files.exists(dir.resolve("elratec/backups/snap-2/chunk-1-0.zst")));
        }
    }

    @Test
    void backupListStatusAndDeleteCommands() throws Exception {
        try (ServerHarness h = new ServerHarness(dir, "{\"web_enabled\": false}")) {
            assertEquals(List.of("[ElraTec] No snapshots yet."), h.run("cv list"));
            h.run("join Alice 8 64 8");
            h.run("save-all");
            h.awaitBackup();
            assertEquals(List.of("[ElraTec] Finalized 1 snapshot(s). Next chunk will start a fresh snapshot."), h.run("cv backup"));
            h.run("break Alice 20 40 5");
            h.run("save-all");
            h.awaitBackup();
            // Total Chunks 10 is the 9 chunks of snapshot 1 plus the one changed chunk in snapshot
            // 2, which is still open.
            assertTrue(h.run("cv status").get(1).contains("Running: ✓  |  Queue: 0  |  Dropped: 0  |  Open Snapshots: 1  |  Total Chunks: 10"));
            h.run("cv backup");

            long size = Long.parseLong(h.query("SELECT total_zst FROM snapshots WHERE id=1").get(0));
            List<String> list = h.run("cv list");
            assertEquals("=== ElraTec Snapshots ===", list.get(0));
            assertTrue(list.get(1).matches("#2 \\[minecraft:overworld] \\d\\d-\\d\\d \\d\\d:\\d\\d — 1 chunks, \\d+ B \\(zst\\)"), list.get(1));
            // The 9-chunk size prints in KB with one decimal; for example, total_zst 5120 gives
            // 5120 / 1024.0 = "5.0 KB". The one-chunk line above shows plain bytes.
            assertTrue(list.get(2).matches("#1 \\[minecraft:overworld] .* — 9 chunks, " + String.format("%.1f KB", size / 1024.0) + " \\(zst\\)"), list.get(2));
            // cv snapshots must print exactly the same lines as cv list.
            assertEquals(list, h.run("cv snapshots"));

            // A player who is not an operator does not have the command.
            assertTrue(h.run("as Alice cv delete 2").get(0).startsWith("Unknown or incomplete command"));
            assertEquals(List.of("[ElraTec] Snapshot #2 deleted."), h.run("cv delete 2"));
            assertEquals(2, h.run("cv list").size());
            assertEquals(List.of("[ElraTec] Snapshot #999 not found."), h.run("cv delete 999"));
            // The id argument has a minimum of 1, so 0 is rejected with the argument error rather
            // than a not-found message.
            assertTrue(h.run("cv delete 0").get(0).startsWith("Integer must not be less than 1, found 0"));
            assertEquals(List.of("1"), h.query("SELECT COUNT(*) FROM snapshots"));
        }
    }

    @Test
    void chunksOfADeletedSnapshotAreStoredAgainOnTheNextSave() throws Exception {
        try (ServerHarness h = new ServerHarness(dir, "{\"web_enabled\": false}")) {
            // Every line waits for the queue to drain, so each save is fully stored before the
            // next command runs.
            for (String line : List.of("join Eve -20 65 -20", "save-all", "cv backup", "cv delete 1", "save-all", "cv delete 2", "save-all")) {
                h.run(line);
                h.awaitBackup();
            }
            h.run("cv backup");
            // Snapshot 2 was still open when deleted; the next save starts snapshot 3.
            List<String> list = h.run("cv list");
            assertEquals(2, list.size());
            // All 10 chunks are stored again because the snapshots that held them were deleted.
            assertTrue(list.get(1).matches("#3 \\[minecraft:overworld] .* — 10 chunks, .*"), list.get(1));
        }
    }
}
