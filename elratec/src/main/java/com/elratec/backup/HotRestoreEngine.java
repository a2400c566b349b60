/*
 * Rolls back a block area from a snapshot while the world is loaded. First
 * ChunkRestorer.restoreRegion writes the chunks to disk. Then the same chunk range is recomputed,
 * and players of this world whose current chunk falls inside it are teleported to one point above
 * the rescue position. Each moved player gets a message, and one broadcast follows if anyone was
 * moved.
 */
package com.elratec.backup;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HotRestoreEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/HotRestore");

    /**
     * The three chunk counts are copied straight from the disk restore result.
     */
    public record HotRestoreResult(int chunksRestored, int chunksSkipped, int chunksFailed,
                                   int playersMoved, List<String> playerNames, List<String> warnings) {}

    public static HotRestoreResult hotRestore(SnapshotManager sm, Path backupRoot, class_3218 world,
                                               long snapshotId, String dimension, Path worldRoot,
                                               int blockX1, int blockZ1, int blockX2, int blockZ2,
                                               class_2338 rescuePos) {
        List<String> warnings = new ArrayList<>();

        // Step 1: Restore chunks to disk
        ChunkRestorer.RestoreResult diskResult = ChunkRestorer.restoreRegion(
                sm, backupRoot, worldRoot, snapshotId, dimension, blockX1, blockZ1, blockX2, blockZ2);
        LOGGER.info("Hot restore disk write: {} OK, {} skipped, {} failed",
                diskResult.restored(), diskResult.skipped(), diskResult.failed());

        // Step 2: Find and move players standing in the affected chunk range
        int minCX = blockX1 >> 4, maxCX = blockX2 >> 4;
        // This conversion and swap match restoreRegion, so the player test covers the same
        // inclusive chunk range that was written to disk.
        int minCZ = blockZ1 >> 4, maxCZ = blockZ2 >> 4;
        if (minCX > maxCX) { int t = minCX; minCX = maxCX; maxCX = t; }
        if (minCZ > maxCZ) { int t = minCZ; minCZ = maxCZ; maxCZ = t; }

        List<class_3222> toMove = new ArrayList<>();
        for (class_3222 player : world.method_18456()) {
            class_1923 cp = player.method_31476();
            // field_9181 and field_9180 are compared against the x and z bounds, with both ends
            // inclusive.
            if (cp.field_9181 >= minCX && cp.field_9181 <= maxCX &&
                cp.field_9180 >= minCZ && cp.field_9180 <= maxCZ) {
                toMove.add(player);
            }
        }

        // Step 3: Teleport affected players to the rescue point
        int safeY = findSafeY(world, rescuePos.method_10263(), rescuePos.method_10260(), rescuePos.method_10264());
        // Adding 0.5 places players at the centre of the rescue block rather than on its corner.
        double destX = rescuePos.method_10263() + 0.5;
        // safeY is computed once, and every moved player is sent to the same spot.
        double destZ = rescuePos.method_10260() + 0.5;

        List<String> movedNames = new ArrayList<>();
        for (class_3222 player : toMove) {
            // The teleport happens after the disk write in step 1 has finished.
            player.method_6082(destX, safeY, destZ, true);
            movedNames.add(player.method_5477().getString());
            player.method_7353(class_2561.method_43470(
                    "\u00a7e[ElraTec] \u00a7rRegion rollback in progress. " +
                    "You have been moved to spawn. " +
                    "You can return now. Terrain has been restored."), false);
            LOGGER.info("Hot restore: moved player {} to spawn", player.method_5477().getString());
        }

        // The broadcast is sent only when at least one player was moved.
        if (!toMove.isEmpty()) {
            world.method_8503().method_3760().method_43514(
                    class_2561.method_43470("\u00a76[ElraTec] \u00a7rRegion rollback complete. " +
                    toMove.size() + " player(s) moved to spawn."), false);
        }

        return new HotRestoreResult(diskResult.restored(), diskResult.skipped(), diskResult.failed(),
                toMove.size(), movedNames, warnings);
    }

    /**
     * Scans upward for the first y where y and y - 2 meet the checks, up to the heightmap value
     * plus one (the floor on the highest block). If nothing matches, it returns startY + 10.
     */
    public static int findSafeY(class_3218 world, int x, int z, int startY) {
        // Starting no lower than the world bottom plus 2 keeps y - 2 inside the world. The bound
        // is exclusive, so the last y tried is the heightmap value plus 1. For example, startY 64
        // with heightmap 70 tries y 64 to 71. A match needs method_26215 true at y and y - 1, and
        // method_51366 true at y - 2.
        for (int y = Math.max(startY, world.method_31607() + 2); y < world.method_8624(class_2902.class_2903.field_13197, x, z) + 2; y++) {
            if (world.method_8320(new class_2338(x, y, z)).method_26215() &&
                world.method_8320(new class_2338(x, y - 1, z)).method_26215() &&
                world.method_8320(new class_2338(x, y - 2, z)).method_51366()) {
                return y;
            }
        }
        // The fallback height is returned without any block checks.
        return startY + 10;
    }
}
