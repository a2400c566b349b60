/*
 * Registers the operator-only /cv command tree and implements its handlers, which read from or act
 * on the shared StreamingBackupEngine.INSTANCE, its snapshot manager and its config. Many handlers
 * first check that the snapshot manager or config exists, and if not they report "Engine not
 * ready." and return 0. Restore, hot-restore and the evacuation test do their slow work on a new
 * named thread. They then pass the outcome back through the server's execute, so the reply
 * messages are sent from the server thread. A cold restore moves players out of the affected
 * chunks before its thread starts, while a hot restore hands a rescue position to HotRestoreEngine
 * instead.
 */
package com.elratec.command;

import com.elratec.ElraTecConfig;
import com.elratec.backup.ChunkRestorer;
import com.elratec.backup.HotRestoreEngine;
import com.elratec.backup.SnapshotManager;
import com.elratec.backup.StreamingBackupEngine;
import com.elratec.test.EvacuationTester;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/**
 * Each handler returns 1 on success and 0 when it refuses or fails, and Brigadier reports that
 * number as the command result.
 */
public class ElraTecCommands {

    /**
     * Shown as month-day hour:minute with no year, in the server's default time zone, so times in
     * listings depend on the host's zone setting.
     */
    private static final DateTimeFormatter TIME_FMT =
        DateTimeFormatter.ofPattern("MM-dd HH:mm").withZone(ZoneId.systemDefault());

    /**
     * Builds one Brigadier tree under "cv". "restore <id>" alone restores a whole snapshot, while
     * adding x1 z1 x2 z2 restricts it to a region. "hot-restore" only executes once all four
     * coordinates are given. Snapshot ids must be at least 1. "audit" defaults to a limit of 50,
     * and an explicit limit is bounded to 1..500. "snapshots" is an alias of "list". The three
     * "test" subcommands all run the same evacuation test. Config values use a greedy string, so
     * everything after the key, spaces included, becomes the value.
     */
    public static void register(CommandDispatcher<class_2168> dispatcher) {
        // Operators only (permission level 2): the commands delete backups, roll back terrain and
        // change the settings.
        dispatcher.register(class_2170.method_9247("cv")
            .requires(source -> source.method_9259(2))
            .then(class_2170.method_9247("backup").executes(ElraTecCommands::doBackup))
            .then(class_2170.method_9247("list").executes(ElraTecCommands::doList))
            .then(class_2170.method_9247("status").executes(ElraTecCommands::doStatus))
            .then(class_2170.method_9247("delete")
                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                    .executes(ctx -> doDelete(ctx, IntegerArgumentType.getInteger(ctx, "id")))))
            .then(class_2170.method_9247("restore")
                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                    .executes(ctx -> doRestore(ctx, IntegerArgumentType.getInteger(ctx, "id")))
                    .then(class_2170.method_9244("x1", IntegerArgumentType.integer())
                        .then(class_2170.method_9244("z1", IntegerArgumentType.integer())
                            .then(class_2170.method_9244("x2", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("z2", IntegerArgumentType.integer())
                                    .executes(ctx -> doRestoreRegion(ctx,
                                        IntegerArgumentType.getInteger(ctx, "id"),
                                        IntegerArgumentType.getInteger(ctx, "x1"),
                                        IntegerArgumentType.getInteger(ctx, "z1"),
                                        IntegerArgumentType.getInteger(ctx, "x2"),
                                        IntegerArgumentType.getInteger(ctx, "z2")))))))))
            .then(class_2170.method_9247("hot-restore")
                .then(class_2170.method_9244("id", IntegerArgumentType.integer(1))
                    .then(class_2170.method_9244("x1", IntegerArgumentType.integer())
                        .then(class_2170.method_9244("z1", IntegerArgumentType.integer())
                            .then(class_2170.method_9244("x2", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("z2", IntegerArgumentType.integer())
                                    .executes(ElraTecCommands::doHotRestore)))))))
            .then(class_2170.method_9247("config")
                .executes(ElraTecCommands::doConfig)
                .then(class_2170.method_9244("key", StringArgumentType.word())
                    .then(class_2170.method_9244("value", StringArgumentType.greedyString())
                        .executes(ElraTecCommands::doConfigSet))))
            .then(class_2170.method_9247("schedule")
                .executes(ElraTecCommands::doSchedule)
                .then(class_2170.method_9247("now")
                    .executes(ElraTecCommands::doScheduleNow)))
            .then(class_2170.method_9247("snapshots").executes(ElraTecCommands::doList))
            .then(class_2170.method_9247("audit")
                .executes(ctx -> doAudit(ctx, null, 50))
                .then(class_2170.method_9244("player", StringArgumentType.word())
                    .executes(ctx -> doAudit(ctx, StringArgumentType.getString(ctx, "player"), 50))
                    .then(class_2170.method_9244("limit", IntegerArgumentType.integer(1, 500))
                        .executes(ctx -> doAudit(ctx,
                            StringArgumentType.getString(ctx, "player"),
                            IntegerArgumentType.getInteger(ctx, "limit"))))))
            .then(class_2170.method_9247("reset").executes(ElraTecCommands::doReset))
            .then(class_2170.method_9247("test")
                .then(class_2170.method_9247("evacuate").executes(ElraTecCommands::doTestEvacuate))
                .then(class_2170.method_9247("components").executes(ElraTecCommands::doTestEvacuate))
                .then(class_2170.method_9247("players").executes(ElraTecCommands::doTestEvacuate)))
        );
    }

    // ── Backup ────────────────────────────────────────────────────────────────

    private static int doBackup(CommandContext<class_2168> ctx) {
        // The engine builds the reply text itself, and it is echoed back unchanged after the
        // prefix.
        String msg = StreamingBackupEngine.INSTANCE.forceSnapshot();
        ctx.getSource().method_9226(() -> class_2561.method_43470("§a[ElraTec] " + msg), false);
        return 1;
    }

    private static int doList(CommandContext<class_2168> ctx) {
        // A null manager means the engine has not set itself up yet; this check comes before any
        // snapshot is touched.
        var sm = StreamingBackupEngine.INSTANCE.getSnapshotManager();
        if (sm == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("§c[ElraTec] Engine not ready."), false);
            return 0;
        }
        List<SnapshotManager.SnapshotInfo> snapshots = sm.listSnapshots();
        // An empty list is not an error, so it still returns 1.
        if (snapshots.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("§e[ElraTec] No snapshots yet."), false);
            return 1;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("§6=== ElraTec Snapshots ==="), false);
        for (SnapshotManager.SnapshotInfo s : snapshots) {
            // createdAt is read as epoch seconds.
            String time = TIME_FMT.format(Instant.ofEpochSecond(s.createdAt()));
            // totalZst is passed through formatSize, for example 1536 becomes "1.5 KB".
            String size = formatSize(s.totalZst());
            ctx.getSource().method_9226(() -> class_2561.method_43470(
                String.format("§b#%d §7[%s]§r %s — %d chunks, %s (zst)",
                    s.id(), s.dimension(), time, s.chunkCount(), size)), false);
        }
        return 1;
    }

    private static int doStatus(CommandContext<class_2168> ctx) {
        // Reads the engine status with no readiness check. A single snapshot of the status feeds
        // both lines, so the numbers shown are consistent with each other.
        var s = StreamingBackupEngine.INSTANCE.getStatus();
        ctx.getSource().method_9226(() -> class_2561.method_43470("§6=== ElraTec Status ==="), false);
        ctx.getSource().method_9226(() -> class_2561.method_43470(String.format(
            "  Running: %s  |  Queue: %d  |  Dropped: %d  |  Open Snapshots: %d  |  Total Chunks: %d",
            s.running() ? "§a✓" : "§c✗", s.queueSize(), s.droppedChunks(),
            s.openSnapshots(), s.totalChunks())), false);
        ctx.getSource().method_9226(() -> class_2561.method_43470(
            "  Root: " + s.backupRoot()), false);
        return 1;
    }

    private static int doDelete(CommandContext<class_2168> ctx, int id) {
        var sm = StreamingBackupEngine.INSTANCE.getSnapshotManager();
        if (sm == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("§c[ElraTec] Engine not ready."), false);
            return 0;
        }
        // The engine is told to forget the id only after the manager confirms the deletion, so a
        // missing id leaves the engine's state untouched.
        boolean ok = sm.deleteSnapshot(id);
        if (ok) StreamingBackupEngine.INSTANCE.forgetSnapshot(id);
        ctx.getSource().method_9226(() -> class_2561.method_43470(
            ok ? "§a[ElraTec] Snapshot #" + id + " deleted."
               : "§c[ElraTec] Snapshot #" + id + " not found."), false);
        return ok ? 1 : 0;
    }

    private static int doAudit(CommandContext<class_2168> ctx, String player, int limit) {
        var sm = StreamingBackupEngine.INSTANCE.getSnapshotManager();
        if (sm == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("§c[ElraTec] Engine not ready."), false);
            return 0;
        }
        // A null player leaves the player filter unset. The remaining arguments are passed exactly
        // as given, with the caller's limit of 50 by default or 1..500 if chosen.
        List<SnapshotManager.AuditEvent> events = sm.queryAuditEvents(null, player, limit, 0, 0);
        if (events.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470(
                "§e[ElraTec] No audit events." + (player != null ? " (player: " + player + ")" : "")), false);
            return 1;
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470(
            "§6=== Audit Events" + (player != null ? " for " + player : "") + " === (" + events.size() + " results)"), false);
        for (SnapshotManager.AuditEvent e : events) {
            String time = TIME_FMT.format(Instant.ofEpochSecond(e.createdAt()));
            // Unknown event types fall back to the §7 prefix, so new event kinds still print.
            String typeColor = switch (e.eventType()) {
                case "block_break" -> "§c";
                case "block_place" -> "§a";
                case "explosion" -> "§6";
                default -> "§7";
            };
            ctx.getSource().method_9226(() -> class_2561.method_43470(String.format(
                "%s%s §7%s §8[%d,%d,%d] §7%s",
                typeColor, e.eventType(),
                e.playerName().isEmpty() ? "system" : e.playerName(),
                e.x(), e.y(), e.z(), time)), false);
            // The from/to line is printed only when blockFrom is non-empty, and the extra line
            // only when extra is non-empty.
            if (!e.blockFrom().isEmpty()) {
                ctx.getSource().method_9226(() -> class_2561.method_43470(String.format(
                    "  §7%s → %s", e.blockFrom(), e.blockTo())), false);
            }
            if (!e.extra().isEmpty()) {
                ctx.getSource().method_9226(() -> class_2561.method_43470("  §8" + e.extra()), false);
            }
        }
        return 1;
    }

    private static int doRestore(CommandContext<class_2168> ctx, int snapshotId) {
        // A full restore passes zero coordinates with isRegion false. In that case the coordinates
        // are used nowhere: not in the description, not in the evacuation bounds, not in the
        // restorer call.
        return doRestoreRegion(ctx, snapshotId, 0, 0, 0, 0, false);
    }

    private static int doRestoreRegion(CommandContext<class_2168> ctx, int snapshotId,
                                       int x1, int z1, int x2, int z2) {
        // Passes the coordinates on and marks the call as a region restore.
        return doRestoreRegion(ctx, snapshotId, x1, z1, x2, z2, true);
    }

    private static int doRestoreRegion(CommandContext<class_2168> ctx, int snapshotId,
                                        int x1, int z1, int x2, int z2, boolean isRegion) {
        var sm = StreamingBackupEngine.INSTANCE.getSnapshotManager();
        if (sm == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("§c[ElraTec] Engine not ready."), false);
            return 0;
        }

        // Find the snapshot to get its dimension
        List<SnapshotManager.SnapshotInfo> snapshots = sm.listSnapshots();
        Optional<SnapshotManager.SnapshotInfo> target = snapshots.stream().filter(s -> s.id() == snapshotId).findFirst();
        if (target.isEmpty()) {
            ctx.getSource().method_9226(() ->
                class_2561.method_43470("§c[ElraTec] Snapshot #" + snapshotId + " not found."), false);
            return 0;
        }
        String dimension = target.get().dimension();
        // The chunk count shown is the snapshot's total chunk count in both cases, not the number
        // of chunks inside the region.
        String desc = isRegion
            ? String.format("%d chunks from snapshot #%d [%d,%d → %d,%d]",
                target.get().chunkCount(), snapshotId, x1, z1, x2, z2)
            : String.format("ALL %d chunks from snapshot #%d", target.get().chunkCount(), snapshotId);

        // Evacuation runs on the command thread, before the background restore starts, so players
        // are already moved when file work begins.
        ctx.getSource().method_9226(() -> class_2561.method_43470(
            "§e[ElraTec] Restoring " + desc + " (" + dimension + ")..."), true);

        // Move players out of the affected region first
        int moved = evacuatePlayers(ctx, snapshotId, dimension, x1, z1, x2, z2, isRegion);

        // Run restore in a background thread
        new Thread(() -> {
            // The world folder is the game directory joined with the level name, for example a
            // level named "world" resolves to <gameDir>/world.
            Path backupRoot = StreamingBackupEngine.INSTANCE.getBackupRoot();
            String levelName = ctx.getSource().method_9211().method_27728().method_150();
            Path worldRoot = FabricLoader.getInstance().getGameDir()
                .resolve(levelName);

            var result = isRegion
                ? ChunkRestorer.restoreRegion(sm, backupRoot, worldRoot, snapshotId, dimension, x1, z1, x2, z2)
                : ChunkRestorer.restoreSnapshot(sm, backupRoot, worldRoot, snapshotId, dimension);

            // Hands the result back to the server thread. The summary comes first, then up to
            // three error lines (min(3, size)), then the restart notice, which always follows.
            ctx.getSource().method_9211().execute(() -> {
                String msg = buildRestoreResult(result);
                ctx.getSource().method_9226(() -> class_2561.method_43470(msg), true);
                if (!result.errors().isEmpty()) {
                    for (int i = 0; i < Math.min(3, result.errors().size()); i++) {
                        final String err = result.errors().get(i);
                        ctx.getSource().method_9226(() -> class_2561.method_43470("§c  " + err), false);
                    }
                }
                String restartMsg = "§6[ElraTec] §lRESTART REQUIRED§r §6for changes to take effect.";
                // moved was computed before the thread started and is captured as a final value,
                // so the notice reports the evacuation count from the command thread.
                if (moved > 0) restartMsg += " §7(" + moved + " player(s) evacuated to spawn)";
                final String finalRestartMsg = restartMsg;
                ctx.getSource().method_9226(() -> class_2561.method_43470(finalRestartMsg), true);
            });
        }, "ElraTec-Restore").start();

        return 1;
    }

    private static int evacuatePlayers(CommandContext<class_2168> ctx, int snapshotId, String dimension,
                                        int x1, int z1, int x2, int z2, boolean isRegion) {
        // If the dimension string matches no loaded world, nobody is moved and 0 is returned. The
        // restore itself still goes ahead in the caller.
        var world = resolveWorld(ctx.getSource().method_9211(), dimension);
        if (world == null) return 0;

        int minCX, maxCX, minCZ, maxCZ;
        if (isRegion) {
            // Block coordinates become chunk coordinates by an arithmetic shift of 4, which floors
            // negative values. For example x1=-1 gives chunk -1 and x2=35 gives chunk 2.
            minCX = x1 >> 4; maxCX = x2 >> 4;
            minCZ = z1 >> 4; maxCZ = z2 >> 4;
            // Normalize
            if (minCX > maxCX) { int t = minCX; minCX = maxCX; maxCX = t; }
            if (minCZ > maxCZ) { int t = minCZ; minCZ = maxCZ; maxCZ = t; }
        } else {
            // Full-world restore: evacuate ALL players in this dimension
            minCX = Integer.MIN_VALUE; maxCX = Integer.MAX_VALUE;
            minCZ = Integer.MIN_VALUE; maxCZ = Integer.MAX_VALUE;
        }

        // Pick rescue destination: configured rescue coords, computed once
        var cfg = StreamingBackupEngine.INSTANCE.getConfig();
        // Without a config the reference point is (0, 70, 0). findSafeY picks the Y near it, and
        // the +0.5 places players at the centre of the block column.
        int refX = cfg != null ? cfg.rescueX : 0;
        int refZ = cfg != null ? cfg.rescueZ : 0;
        int refY = cfg != null ? cfg.rescueY : 70;
        int safeY = HotRestoreEngine.findSafeY(world, refX, refZ, refY);
        double destX = refX + 0.5;
        double destZ = refZ + 0.5;

        int moved = 0;
        // The destination is computed once before the loop, so every evacuated player lands on the
        // same spot.
        for (var player : world.method_18456()) {
            var cp = player.method_31476();
            // Players are compared by the chunk they stand in, not by block position, so the area
            // covered is the whole chunks containing the corners, inclusive on both ends.
            if (cp.field_9181 >= minCX && cp.field_9181 <= maxCX &&
                cp.field_9180 >= minCZ && cp.field_9180 <= maxCZ) {

                player.method_6082(destX, safeY, destZ, true);
                player.method_7353(class_2561.method_43470(
                    "§c[ElraTec] §rRegion rollback in progress (effective after restart). You have been moved to safety." +
                    " Return after restart. Terrain will be restored to snapshot #" + snapshotId + "."), false);
                moved++;
            }
        }
        // One server-wide notice is sent only when at least one player was moved.
        if (moved > 0) {
            world.method_8503().method_3760().method_43514(
                class_2561.method_43470("§6[ElraTec] §r" + moved + " player(s) evacuated from rollback area."), false);
        }
        return moved;
    }

    public static class_3218 resolveWorld(MinecraftServer server, String dimension) {
        // The three vanilla dimension ids map directly to their worlds. Any other id is matched
        // against each loaded world's registry key string, and null is returned when nothing
        // matches.
        return switch (dimension) {
            case "minecraft:overworld" -> server.method_30002();
            case "minecraft:the_nether" -> server.method_3847(class_1937.field_25180);
            case "minecraft:the_end" -> server.method_3847(class_1937.field_25181);
            default -> {
                for (var w : server.method_3738()) {
                    if (w.method_27983().method_29177().toString().equals(dimension)) yield w;
                }
                yield null;
            }
        };
    }

    private static int doReset(CommandContext<class_2168> ctx) {
        // Sends the message and returns 1 without touching any engine state.
        ctx.getSource().method_9226(() -> class_2561.method_43470(
            "§e[ElraTec] Counter reset (placeholder)."), false);
        return 1;
    }

    private static int doHotRestore(CommandContext<class_2168> ctx) {
        // Arguments are read from the context here, because the hot-restore route passes this
        // method reference directly instead of a lambda with parsed values.
        int id = IntegerArgumentType.getInteger(ctx, "id");
        int x1 = IntegerArgumentType.getInteger(ctx, "x1");
        int z1 = IntegerArgumentType.getInteger(ctx, "z1");
        int x2 = IntegerArgumentType.getInteger(ctx, "x2");
        int z2 = IntegerArgumentType.getInteger(ctx, "z2");

        var sm = StreamingBackupEngine.INSTANCE.getSnapshotManager();
        if (sm == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("§c[ElraTec] Engine not ready."), false);
            return 0;
        }

        // Find snapshot
        List<SnapshotManager.SnapshotInfo> snapshots = sm.listSnapshots();
        Optional<SnapshotManager.SnapshotInfo> target = snapshots.stream().filter(s -> s.id() == id).findFirst();
        if (target.isEmpty()) {
            ctx.getSource().method_9226(() -> class_2561.method_43470(
                "§c[ElraTec] Snapshot #" + id + " not found."), false);
            return 0;
        }

        String dimension = target.get().dimension();
        ctx.getSource().method_9226(() -> class_2561.method_43470(
            "§e[ElraTec] Hot-restoring region [" + x1 + "," + z1 + " → " + x2 + "," + z2 +
            "] from snapshot #" + id + "..."), true);

        // The backup root and world folder are resolved on the command thread, before the worker
        // thread starts, and captured for it.
        Path backupRoot = StreamingBackupEngine.INSTANCE.getBackupRoot();
        String levelName = ctx.getSource().method_9211().method_27728().method_150();
        Path worldRoot = FabricLoader.getInstance().getGameDir()
            .resolve(levelName);

        new Thread(() -> {
            // The world is looked up inside the worker. Unlike the cold restore, there is no
            // up-front evacuation here: the rescue position, (0, 70, 0) without a config, is
            // handed to HotRestoreEngine.
            var world = resolveWorld(ctx.getSource().method_9211(), dimension);
            var cfg = StreamingBackupEngine.INSTANCE.getConfig();
            var rescuePos = new class_2338(
                cfg != null ? cfg.rescueX : 0,
                cfg != null ? cfg.rescueY : 70,
                cfg != null ? cfg.rescueZ : 0
            );

            var result = HotRestoreEngine.hotRestore(sm, backupRoot, world, id,
                dimension, worldRoot, x1, z1, x2, z2, rescuePos);

            // Failed and moved counts are added to the message only when above zero, and the
            // closing text always tells players they can return.
            ctx.getSource().method_9211().execute(() -> {
                String msg = String.format("§a[ElraTec] Hot-restore done: %d chunks restored",
                    result.chunksRestored());
                if (result.chunksFailed() > 0) msg += ", §c" + result.chunksFailed() + " failed";
                if (result.playersMoved() > 0) msg += "§r, " + result.playersMoved() + " players → spawn";
                msg += "§r. §6Players can return to the area now.";
                final String finalMsg = msg;
                ctx.getSource().method_9226(() -> class_2561.method_43470(finalMsg), true);
            });
        }, "ElraTec-HotRestore").start();

        return 1;
    }

    private static int doConfig(CommandContext<class_2168> ctx) {
        var cfg = StreamingBackupEngine.INSTANCE.getConfig();
        if (cfg == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("§c[ElraTec] Engine not ready."), false);
            return 0;
        }
        // The config is shown as a single message with an embedded newline, so its layout comes
        // entirely from toDisplayString.
        ctx.getSource().method_9226(() -> class_2561.method_43470("§6=== ElraTec Config ===§r\n" + cfg.toDisplayString()), false);
        return 1;
    }

    private static int doConfigSet(CommandContext<class_2168> ctx) {
        String key = StringArgumentType.getString(ctx, "key");
        String value = StringArgumentType.getString(ctx, "value");

        var cfg = StreamingBackupEngine.INSTANCE.getConfig();
        if (cfg == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("§c[ElraTec] Engine not ready."), false);
            return 0;
        }

        // setField returns null for an unknown key. Otherwise it returns the string that is shown
        // back to the operator as the new value.
        String result = cfg.setField(key, value);
        if (result == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470(
                "§c[ElraTec] Unknown config key: §e" + key + "§c."), false);
            return 0;
        }

        // Saving comes before the reload, so the file on disk and the running engine both get the
        // same changed config object.
        cfg.save();
        StreamingBackupEngine.INSTANCE.reloadConfig(cfg);

        ctx.getSource().method_9226(() -> class_2561.method_43470(
            "§a[ElraTec] §7" + key + "§a = §e" + result + "§a (saved)"), true);
        return 1;
    }

    private static int doSchedule(CommandContext<class_2168> ctx) {
        var cfg = StreamingBackupEngine.INSTANCE.getConfig();
        if (cfg == null) {
            ctx.getSource().method_9226(() -> class_2561.method_43470("§c[ElraTec] Engine not ready."), false);
            return 0;
        }
        String info;
        // Any interval of zero or less is reported as disabled, and the cron text and online-only
        // flag are then not shown.
        if (cfg.scheduleIntervalMinutes <= 0) {
            info = "Scheduled backup is §cdisabled§r (interval ≤ 0).";
        } else {
            info = "Scheduled every §e" + cfg.scheduleIntervalMinutes + "§r minutes" +
                   (cfg.scheduleCron.isEmpty() ? "" : " §7(cron: " + cfg.scheduleCron + ")§r") +
                   (cfg.onlyWhenPlayersOnline ? ", §7only when players online§r" : "") + ".";
        }
        ctx.getSource().method_9226(() -> class_2561.method_43470("§6[ElraTec] " + info), false);
        return 1;
    }

    private static int doScheduleNow(CommandContext<class_2168> ctx) {
        // The snapshot is forced first, then retention is triggered, and the snapshot's own
        // message is appended to the reply.
        String msg = StreamingBackupEngine.INSTANCE.forceSnapshot();
        StreamingBackupEngine.INSTANCE.triggerRetention();
        ctx.getSource().method_9226(() -> class_2561.method_43470(
            "§a[ElraTec] Manually triggered scheduled snapshot. " + msg), true);
        return 1;
    }

    private static String buildRestoreResult(ChunkRestorer.RestoreResult r) {
        // Skipped and failed counts appear only when above zero. For example restored=10,
        // skipped=2, failed=0 gives "Restore done: 10 restored, 2 skipped (out of range)".
        StringBuilder sb = new StringBuilder("§a[ElraTec] Restore done: ");
        sb.append(r.restored()).append(" restored");
        if (r.skipped() > 0) sb.append(", ").append(r.skipped()).append(" skipped (out of range)");
        if (r.failed() > 0) sb.append(", §c").append(r.failed()).append(" failed");
        return sb.toString();
    }

    // ── Test Commands ────────────────────────────────────────────────────────

    private static int doTestEvacuate(CommandContext<class_2168> ctx) {
        // The test always uses the overworld, whichever subcommand or dimension the caller is in.
        var world = ctx.getSource().method_9211().method_30002();

        ctx.getSource().method_9226(() -> class_2561.method_43470("Running evacuation test..."), true);

        new Thread(() -> {
            // The report runs off the server thread. Its lines are then split on newlines and each
            // is sent as its own message back on the server thread.
            String report = EvacuationTester.runEvacuationTest(world);

            ctx.getSource().method_9211().execute(() -> {
                for (String line : report.split("\n")) {
                    ctx.getSource().method_9226(() -> class_2561.method_43470(line), false);
                }
            });
        }, "ElraTec-Test").start();

        return 1;
    }

    private static int doTestPlayers(CommandContext<class_2168> ctx) {
        // Delegates to the same evacuation test.
        return doTestEvacuate(ctx);  // same test
    }

    private static int doTestCleanup(CommandContext<class_2168> ctx) {
        // Delegates to the same evacuation test.
        return doTestEvacuate(ctx);
    }

    /**
     * Units are powers of 1024. B is shown as a whole number, KB and MB with one decimal and GB
     * with two. For example 3,221,225,472 bytes gives "3.00 GB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) return bytes + " B";
        if (bytes < 1024 * 1024) return String.format("%.1f KB", bytes / 1024.0);
        // The long literal keeps 1024^3 from overflowing int arithmetic at the GB threshold.
        if (bytes < 1024L * 1024 * 1024) return String.format("%.1f MB", bytes / (1024.0 * 1024));
        return String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024));
    }
}
