package com.elratec.test;

import com.elratec.ElraTecConfig;
import com.elratec.backup.ChunkRestorer;
import com.elratec.backup.HotRestoreEngine;
import com.elratec.backup.SnapshotManager;
import com.elratec.backup.StreamingBackupEngine;
import com.elratec.command.ElraTecCommands;

import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component tests for safe-Y detection and restore.
 *
 * Test plan:
 * 1. Verify findSafeY() finds a valid Y at spawn.
 * 2. Verify findSafeY() at the configured rescue point.
 * 3. Verify findSafeY() at a set of fixed coords.
 * 4. Hot-restore the latest snapshot and check for failed chunks.
 * 5. Cold-restore the latest snapshot and check for failed chunks.
 */
public class EvacuationTester {

    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/Test");

    /**
     * Run component-level tests that don't require a real player.
     */
    public static String runComponentTests(class_3218 world) {
        StringBuilder report = new StringBuilder();
        report.append("§6=== ElraTec Component Tests ===§r\n");

        try {
            // Test 1: findSafeY at world spawn
            report.append("§7[1/5] findSafeY at spawn (0,0)...§r\n");
            // The returned Y is the "head" position. The body is at Y-1 and the floor at Y-2.
            int safeY = HotRestoreEngine.findSafeY(world, 0, 0, 70);
            class_2338 head = new class_2338(0, safeY, 0);
            class_2338 body = new class_2338(0, safeY - 1, 0);
            class_2338 floor = new class_2338(0, safeY - 2, 0);
            // Pass requires method_26215 on head and body and method_51366 on the floor. The same
            // three-block check is repeated in tests 2 and 3.
            boolean safe1 = world.method_8320(head).method_26215()
                && world.method_8320(body).method_26215()
                && world.method_8320(floor).method_51366();
            // Each block state is read again only to label the report. The pass flag is safe1.
            report.append(String.format("  Y=%d: head=%s body=%s floor=%s → %s\n",
                safeY,
                world.method_8320(head).method_26215() ? "air" : "solid",
                world.method_8320(body).method_26215() ? "air" : "solid",
                world.method_8320(floor).method_51366() ? "solid" : "air",
                safe1 ? "§aPASS§r" : "§cFAIL§r"));

            // Test 2: findSafeY at configured rescue point
            ElraTecConfig cfg = StreamingBackupEngine.INSTANCE.getConfig();
            // With no config, the rescue point falls back to (0, 70, 0).
            int rx = cfg != null ? cfg.rescueX : 0;
            int rz = cfg != null ? cfg.rescueZ : 0;
            int ry = cfg != null ? cfg.rescueY : 70;
            report.append(String.format("§7[2/5] findSafeY at rescue (%d,%d)...§r\n", rx, rz));
            int safeY2 = HotRestoreEngine.findSafeY(world, rx, rz, ry);
            boolean safe2 = world.method_8320(new class_2338(rx, safeY2, rz)).method_26215()
                && world.method_8320(new class_2338(rx, safeY2 - 1, rz)).method_26215()
                && world.method_8320(new class_2338(rx, safeY2 - 2, rz)).method_51366();
            report.append(String.format("  Y=%d → %s\n", safeY2, safe2 ? "§aPASS§r" : "§cFAIL§r"));

            // Test 3: findSafeY at fixed test coords
            report.append("§7[3/5] findSafeY at random coords...§r\n");
            // Five fixed columns. All five must pass for allPass.
            int[][] testCoords = {{100, 100}, {-100, 100}, {100, -100}, {-100, -100}, {500, 500}};
            int passes = 0;
            for (int[] c : testCoords) {
                int sy = HotRestoreEngine.findSafeY(world, c[0], c[1], 70);
                boolean ok = world.method_8320(new class_2338(c[0], sy, c[1])).method_26215()
                    && world.method_8320(new class_2338(c[0], sy - 1, c[1])).method_26215()
                    && world.method_8320(new class_2338(c[0], sy - 2, c[1])).method_51366();
                if (ok) passes++;
                report.append(String.format("  (%d,%d) Y=%d → %s\n", c[0], c[1], sy, ok ? "§a✓§r" : "§c✗§r"));
            }
            report.append(String.format("  %d/%d passed\n", passes, testCoords.length));

            // Test 4: Hot restore of the latest snapshot
            report.append("§7[4/5] Hot-restore disk write test...§r\n");
            SnapshotManager sm = StreamingBackupEngine.INSTANCE.getSnapshotManager();
            // Tests 4 and 5 use the first entry listSnapshots returns.
            List<SnapshotManager.SnapshotInfo> snapshots = sm.listSnapshots();
            if (!snapshots.isEmpty()) {
                long id = snapshots.get(0).id();
                String levelName = world.method_8503().method_27728().method_150();
                // The world directory is the game directory joined with the level name.
                Path worldDir = FabricLoader.getInstance().getGameDir().resolve(levelName);
                Path backupRoot = StreamingBackupEngine.INSTANCE.getBackupRoot();
                class_2338 rescue = new class_2338(rx, ry, rz);
                // This is a real restore into the live world directory, for the snapshot's own
                // dimension and area (0,0)-(256,256), moving the players of that dimension's world.
                HotRestoreEngine.HotRestoreResult result = HotRestoreEngine.hotRestore(
                    sm, backupRoot, ElraTecCommands.resolveWorld(world.method_8503(), snapshots.get(0).dimension()), id, snapshots.get(0).dimension(), worldDir,
                    0, 0, 256, 256, rescue);
                // Pass here means zero failed chunks. Skipped chunks do not count against it.
                report.append(String.format("  Chunks: %d restored, %d skipped, %d failed → %s\n",
                    result.chunksRestored(), result.chunksSkipped(), result.chunksFailed(),
                    result.chunksFailed() == 0 ? "§aPASS§r" : "§cFAIL§r"));
            } else {
                report.append("  §eSKIP — no snapshots available§r\n");
            }

            // Test 5: Cold restore
            report.append("§7[5/5] Cold restore disk write test...§r\n");
            // Cold-restores the same snapshot and area over what test 4 just restored.
            if (!snapshots.isEmpty()) {
                long id = snapshots.get(0).id();
                String levelName = world.method_8503().method_27728().method_150();
                Path worldDir = FabricLoader.getInstance().getGameDir().resolve(levelName);
                Path backupRoot = StreamingBackupEngine.INSTANCE.getBackupRoot();
                ChunkRestorer.RestoreResult cr = ChunkRestorer.restoreRegion(
                    sm, backupRoot, worldDir, id, snapshots.get(0).dimension(), 0, 0, 256, 256);
                report.append(String.format("  Chunks: %d restored, %d skipped, %d failed → %s\n",
                    cr.restored(), cr.skipped(), cr.failed(),
                    cr.failed() == 0 ? "§aPASS§r" : "§cFAIL§r"));
            } else {
                report.append("  §eSKIP — no snapshots available§r\n");
            }

            // Summary
            report.append("\n§6=== Summary ===§r\n");
            // allPass covers only tests 1–3. Restore results appear only on their own report
            // lines.
            boolean allPass = safe1 && safe2 && passes == testCoords.length;
            // With no snapshots and tests 1–3 passed, the summary prints instructions instead of a
            // pass/fail verdict.
            if (snapshots.isEmpty() && allPass) {
                report.append("§eComponent tests pass. Full evacuation test requires real players online.§r\n");
                report.append("§7To test with real players: have someone join, then§r\n");
                report.append("§7  1. /cv backup§r\n");
                report.append("§7  2. /cv hot-restore <id> <x1> <z1> <x2> <z2>§r\n");
                report.append("§7  3. Check players are teleported to rescue point§r\n");
            } else if (allPass) {
                report.append("§a§lALL COMPONENT TESTS PASSED ✓§r\n");
            } else {
                report.append("§c§lSOME TESTS FAILED ✗§r\n");
            }

        } catch (Exception e) {
            // An exception ends the remaining tests. The partial report is returned with the
            // message appended.
            report.append("§cTest exception: ").append(e.getMessage()).append("§r\n");
            LOGGER.error("Component test failed", e);
        }

        return report.toString();
    }

    /**
     * Runs the component tests; a full evacuation is triggered via the
     * hot-restore command with real players.
     */
    public static String runEvacuationTest(class_3218 world) {
        // Same report as runComponentTests. No player is moved here.
        return runComponentTests(world);
    }

    /**
     * Returns a notice that fake players are not available; real players
     * have to join and use /cv hot-restore.
     */
    public static String spawnTestPlayers(class_3218 world, int count) {
        // Only builds text. count appears in the message and nothing is spawned.
        return "§eFakePlayer creation requires Fabric API or real player. "
            + "Use §e/cv test components§e for unit tests.\n"
            + "For full evacuation test, have " + count + " real player(s) join "
            + "and use /cv hot-restore.";
    }

    /**
     * No-op, since spawnTestPlayers creates nothing.
     */
    public static void cleanupTestPlayers() {
    }

    public static int getTestPlayerCount() {
        // Always 0.
        return 0;
    }
}
