/*
 * Tests restoring backed-up chunks into the world's region files. A cold restore writes .mca files
 * whose chunks read back equal to the stored NBT, and a block range limits which chunks it writes.
 * A hot restore moves only the players inside the range to the rescue point, on top of any solid
 * column there; for a snapshot of the second world, only that world's players are moved.
 * RegionPatcher is also tested directly on a hand-built region file, reading zlib and gzip chunks
 * and injecting a new one.
 */
package com.elratec.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.elratec.ServerHarness;
import com.github.luben.zstd.Zstd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPOutputStream;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2507;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestoreTest {
    @TempDir Path dir;

    private static final String CONFIG = "{\"web_enabled\": false}";

    /**
     * Starts a server, runs each join line, saves, waits for the queue to drain and finalizes with
     * cv backup, so the saved chunks form finalized snapshot 1. The caller must close the returned
     * harness.
     */
    private static ServerHarness backedUp(Path dir, String... players) throws Exception {
        ServerHarness h = new ServerHarness(dir, CONFIG);
        for (String join : players) h.run(join);
        h.run("save-all");
        h.awaitBackup();
        h.run("cv backup");
        return h;
    }

    @Test
    void coldRestoreWritesRegionFilesThatReadBackAsTheSnapshot() throws Exception {
        try (ServerHarness h = backedUp(dir, "join Alice 8 64 8")) {
            h.run("cv restore 1");
            // Without a block range, all 9 chunks of snapshot 1 are restored.
            assertTrue(h.await("Restore done:").contains("9 restored"));
            // Alice is moved to the rescue point by a cold restore as well.
            h.await("Teleported Alice to 0.5, 80.0, 0.5");
            assertTrue(h.await("[to Alice] [ElraTec] Region rollback in progress").contains("safety. Return after"));

            Path region = dir.resolve("world/region");
            // A region coordinate is the chunk coordinate >> 5, so chunks at -1 and 0 fall into
            // different files: -1 >> 5 = -1 and 0 >> 5 = 0.
            for (String file : List.of("r.0.0.mca", "r.-1.0.mca", "r.0.-1.mca", "r.-1.-1.mca", "c.0.0.mcc", "c.-1.-1.mcc")) {
                assertTrue(Files.exists(region.resolve(file)), file);
            }
            // The restore writes into world/region and creates no saves folder.
            assertFalse(Files.exists(dir.resolve("saves")));
            for (String row : h.query("SELECT chunk_x, chunk_z, stored_path FROM snapshot_chunks WHERE snapshot_id=1")) {
                String[] c = row.split(" ");
                class_1923 pos = new class_1923(Integer.parseInt(c[0]), Integer.parseInt(c[1]));
                byte[] zst = Files.readAllBytes(dir.resolve("elratec/backups/snap-1").resolve(c[2]));
                class_2487 stored = class_2507.method_10627(new DataInputStream(new ByteArrayInputStream(
                        Zstd.decompress(zst, (int) Zstd.decompressedSize(zst)))));
                // Each stored chunk is read back from the region file for (x >> 5, z >> 5), and
                // its NBT text must match the decompressed stored copy.
                class_2487 read = new RegionPatcher(region, pos.field_9181 >> 5, pos.field_9180 >> 5).readChunk(pos);
                assertEquals(stored.toString(), read.toString(), row);
            }

            // Cleared so that await finds the second restore's result line, not the first one's.
            h.lines().clear();
            h.run("cv restore 1 0 0 15 15");
            // Blocks 0..15 on both axes cover chunk (0, 0) only, so the other 8 chunks are counted
            // as out of range.
            assertTrue(h.await("Restore done:").contains("1 restored, 8 skipped (out of range)"));
            assertTrue(h.run("cv restore 999").get(0).contains("Snapshot #999 not found."));
        }
    }

    @Test
    void hotRestoreMovesOnlyThePlayersInTheAreaAndComponentTestsReport() throws Exception {
        try (ServerHarness h = backedUp(dir, "join Alice 8 64 8", "join Bob 40 64 40")) {
            h.run("cv hot-restore 1 0 0 15 15");
            // Range 0..15 covers chunk (0, 0), where Alice stands at 8, 8; Bob at 40, 40 is in
            // chunk (2, 2) and stays where he is.
            assertTrue(h.await("Hot-restore done:").contains("1 chunks restored, 1 players → spawn"));
            h.await("Teleported Alice to 0.5, 80.0, 0.5");
            h.await("[to Alice] [ElraTec] Region rollback in progress. You have been moved to spawn.");
            assertTrue(h.lines().stream().noneMatch(l -> l.contains("Bob to")));
            assertTrue(Files.exists(dir.resolve("world/region/c.0.0.mcc")));

            // Over a stone column at the rescue point the player lands on top of it.
            for (int y = 64; y <= 85; y++) h.run("place Alice 0 " + y + " 0 stone");
            h.run("cv hot-restore 1 0 0 15 15");
            h.await("Teleported Alice to 0.5, 87.0, 0.5");
            h.run("cv test components");
            h.await("=== Summary ===");
            // The component test reports the rescue spot at Y = 87, above the column, as free for
            // head and body with a solid floor.
            assertTrue(h.lines().contains("  Y=87: head=air body=air floor=solid → PASS"));
            // Step 4 must come before step 5, and each step prints its result on the line right
            // after its heading, read here at index + 1.
            int hot = h.lines().indexOf("[4/5] Hot-restore disk write test...");
            int cold = h.lines().indexOf("[5/5] Cold restore disk write test...");
            assertTrue(hot > 0 && cold > hot);
            // Both disk tests must report 5 restored and 5 skipped, 10 chunks in all, with none
            // failed.
            assertEquals("  Chunks: 5 restored, 5 skipped, 0 failed → PASS", h.lines().get(hot + 1));
            assertEquals("  Chunks: 5 restored, 5 skipped, 0 failed → PASS", h.lines().get(cold + 1));
        }
    }

    @Test
    void hotRestoreOfANetherSnapshotMovesThePlayersInTheNether() throws Exception {
        try (ServerHarness h = new ServerHarness(dir, CONFIG)) {
            h.run("join Olly 8 64 8");
            // Neo, at the same block coordinates as Olly but in this world, makes the save store
            // this world's chunk as snapshot 2, separate from Olly's snapshot 1.
            class_3218 nether = h.server.method_3847(class_1937.field_25180);
            nether.method_18456().add(new class_3222(nether, "Neo", 8, 64, 8));
            h.run("save-all");
            h.awaitBackup();

            h.run("cv hot-restore 2 0 0 15 15");
            assertTrue(h.await("Hot-restore done:").contains("1 chunks restored, 1 players → spawn"));
            h.await("Teleported Neo to 0.5, 80.0, 0.5");
            // Only players in the restored world are moved; Olly, in the first world, stays put.
            assertTrue(h.lines().stream().noneMatch(l -> l.contains("Olly to")));

            h.lines().clear();
            h.run("cv test components");
            h.await("=== Summary ===");
            assertTrue(h.lines().stream().anyMatch(l -> l.startsWith("Teleported Neo to")));
            assertTrue(h.lines().stream().noneMatch(l -> l.contains("Olly to")));
            // The component tests write only under world/DIM-1, so world/region is never created.
            assertTrue(Files.exists(dir.resolve("world/DIM-1/region")));
            assertFalse(Files.exists(dir.resolve("world/region")));
        }
    }

    @Test
    void readsInlineZlibAndGzipChunksAtNegativeCoordinates() throws Exception {
        class_2487 a = new class_2487(CompoundBinaryTag.builder().putString("name", "a").build());
        class_2487 b = new class_2487(CompoundBinaryTag.builder().putString("name", "b").build());
        // Chunk (-1, -1) is local (31, 31), entry 1023; chunk (-32, -1) is local (0, 31), entry 992.
        ByteBuffer file = ByteBuffer.allocate(4 * 4096);
        // Each location entry is 4 bytes, holding the sector offset << 8 | the sector count. Entry
        // 1023 sits at byte 4092 and points to sector 2 for 1 sector; entry 992 points to sector
        // 3.
        file.putInt(1023 * 4, (2 << 8) | 1).putInt(992 * 4, (3 << 8) | 1);
        // In the region format, compression type 2 is zlib (Deflater) and type 1 is gzip.
        putChunk(file, 2, (byte) 2, compress(a, DeflaterOutputStream::new));
        putChunk(file, 3, (byte) 1, compress(b, GZIPOutputStream::new));
        Files.write(dir.resolve("r.-1.-1.mca"), file.array());

        RegionPatcher patcher = new RegionPatcher(dir, -1, -1);
        assertEquals(a.toString(), patcher.readChunk(new class_1923(-1, -1)).toString());
        assertEquals(b.toString(), patcher.readChunk(new class_1923(-32, -1)).toString());
        // Chunk (-2, -1) has a zero location entry, so readChunk returns null for it.
        assertNull(patcher.readChunk(new class_1923(-2, -1)));

        // A chunk injected into the file gets a sector of its own; the others still read.
        patcher.injectChunk(new class_1923(-2, -1), b);
        assertEquals(b.toString(), patcher.readChunk(new class_1923(-2, -1)).toString());
        assertEquals(a.toString(), patcher.readChunk(new class_1923(-1, -1)).toString());
    }

    /**
     * Lets compress take constructor references such as DeflaterOutputStream::new, which may
     * throw.
     */
    private interface Compressor { OutputStream wrap(OutputStream out) throws Exception; }

    private static byte[] compress(class_2487 nbt, Compressor compressor) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the wrapper writes the compressor's trailer before the bytes are taken.
        try (OutputStream out = compressor.wrap(bytes)) {
            class_2507.method_10628(nbt, new DataOutputStream(out));
        }
        return bytes.toByteArray();
    }

    private static void putChunk(ByteBuffer file, int sector, byte type, byte[] data) {
        // Writes at byte sector * 4096: a 4-byte length counting the type byte plus the data, then
        // the type byte, then the data. For example, 50 data bytes give a length of 51.
        file.putInt(sector * 4096, data.length + 1).put(sector * 4096 + 4, type).put(sector * 4096 + 5, data);
    }
}
