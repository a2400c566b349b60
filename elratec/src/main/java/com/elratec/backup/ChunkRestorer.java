/*
 * Writes chunks from a stored snapshot back into a world's region files. The three public entry
 * points turn a whole-snapshot request, a block area or a chunk range into an optional inclusive
 * chunk range and call restoreChunks. restoreChunks reads each chunk's Zstandard-compressed NBT
 * file and parses it. It then passes the chunk to a RegionPatcher for its region, creating one
 * patcher per region and reusing it for every chunk of that region. The result counts restored,
 * skipped and failed chunks and collects error messages.
 */
package com.elratec.backup;

import com.github.luben.zstd.Zstd;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2507;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkRestorer {
    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/Restorer");

    public static RestoreResult restoreSnapshot(SnapshotManager sm, Path backupRoot, Path worldRoot, long snapshotId, String dimension) {
        return restoreChunks(sm, backupRoot, worldRoot, snapshotId, dimension, null, null);
    }

    public static RestoreResult restoreRegion(SnapshotManager sm, Path backupRoot, Path worldRoot, long snapshotId,
                                               String dimension, int minBlockX, int minBlockZ, int maxBlockX, int maxBlockZ) {
        // The shift floors toward negative infinity, so block -1 maps to chunk -1 and block 31
        // maps to chunk 1.
        int minCX = minBlockX >> 4, maxCX = maxBlockX >> 4, minCZ = minBlockZ >> 4, maxCZ = maxBlockZ >> 4;
        // Swapping lets the two corners be given in any order.
        if (minCX > maxCX) { int t = minCX; minCX = maxCX; maxCX = t; }
        if (minCZ > maxCZ) { int t = minCZ; minCZ = maxCZ; maxCZ = t; }
        int[] range = {minCX, maxCX, minCZ, maxCZ};
        return restoreChunks(sm, backupRoot, worldRoot, snapshotId, dimension, range, null);
    }

    public static RestoreResult restoreChunkRange(SnapshotManager sm, Path backupRoot, Path worldRoot, long snapshotId,
                                                   String dimension, int minChunkX, int maxChunkX, int minChunkZ, int maxChunkZ) {
        // No reordering happens here, so if a min is greater than its max, every chunk falls
        // outside the range and is skipped.
        int[] range = {minChunkX, maxChunkX, minChunkZ, maxChunkZ};
        return restoreChunks(sm, backupRoot, worldRoot, snapshotId, dimension, range, null);
    }

    /**
     * range is {minX, maxX, minZ, maxZ} in chunk coordinates, with both ends inclusive; null
     * restores every chunk of the snapshot.
     */
    private static RestoreResult restoreChunks(SnapshotManager sm, Path backupRoot, Path worldRoot,
                                                long snapshotId, String dimension, int[] range, int[] chunkRange) {
        List<SnapshotManager.ChunkPosWithPath> chunks = sm.getSnapshotChunks(snapshotId);
        // An empty snapshot returns zero counts and a single message, without resolving the region
        // directory.
        if (chunks.isEmpty()) {
            return new RestoreResult(0, 0, List.of("No chunks found for snapshot " + snapshotId));
        }

        Path regionDir = getDimensionRegionDir(worldRoot, dimension);
        Map<String, RegionPatcher> patchers = new HashMap<>();
        int restored = 0, skipped = 0, failed = 0;
        List<String> errors = new ArrayList<>();

        for (SnapshotManager.ChunkPosWithPath rec : chunks) {
            // Chunks outside the range count as skipped, not failed.
            if (range != null && (rec.x() < range[0] || rec.x() > range[1] || rec.z() < range[2] || rec.z() > range[3])) {
                skipped++; continue;
            }
            try {
                Path zstPath = backupRoot.resolve("snap-" + snapshotId).resolve(rec.storedPath());
                // A missing file is recorded as a failure with a message, without throwing.
                if (!Files.exists(zstPath)) { errors.add("Missing: " + rec.storedPath()); failed++; continue; }

                byte[] zstData = Files.readAllBytes(zstPath);
                byte[] rawNbt = Zstd.decompress(zstData, (int) Zstd.decompressedSize(zstData));
                class_2487 nbt = class_2507.method_10627(new DataInputStream(new ByteArrayInputStream(rawNbt)));
                class_1923 pos = new class_1923(rec.x(), rec.z());

                // Shifting by 5 gives the region that holds 32 by 32 chunks, e.g. chunk 33 maps to
                // region 1 and chunk -1 maps to region -1.
                int rx = rec.x() >> 5, rz = rec.z() >> 5;
                String key = rx + ":" + rz;
                patchers.computeIfAbsent(key, k -> new RegionPatcher(regionDir, rx, rz)).injectChunk(pos, nbt);
                restored++;
            } catch (Exception e) {
                // Any exception from decompressing, parsing or patching is recorded, and the loop
                // goes on with the next chunk.
                errors.add(String.format("Chunk(%d,%d): %s", rec.x(), rec.z(), e.getMessage()));
                failed++;
                LOGGER.error("Restore failed for ({},{})", rec.x(), rec.z(), e);
            }
        }

        LOGGER.info("Snapshot {} restore: {} OK, {} skipped, {} failed", snapshotId, restored, skipped, failed);
        return new RestoreResult(restored, failed, errors, skipped);
    }

    /**
     * Follows the vanilla folder layout for the three built-in dimensions.
     */
    public static Path getDimensionRegionDir(Path worldRoot, String dimension) {
        return switch (dimension) {
            case "minecraft:overworld" -> worldRoot.resolve("region");
            case "minecraft:the_nether" -> worldRoot.resolve("DIM-1").resolve("region");
            case "minecraft:the_end" -> worldRoot.resolve("DIM1").resolve("region");
            default -> {
                String[] parts = dimension.split(":", 2);
                // A namespaced id such as "mymod:mining" maps to dimensions/mymod/mining/region.
                // An id without a colon falls back to the overworld folder.
                yield parts.length == 2 ? worldRoot.resolve("dimensions").resolve(parts[0]).resolve(parts[1]).resolve("region") : worldRoot.resolve("region");
            }
        };
    }

    public record RestoreResult(int restored, int failed, List<String> errors, int skipped) {
        /**
         * Lets callers with no skip count build a result; skipped is set to 0.
         */
        public RestoreResult(int restored, int failed, List<String> errors) { this(restored, failed, errors, 0); }
    }
}
