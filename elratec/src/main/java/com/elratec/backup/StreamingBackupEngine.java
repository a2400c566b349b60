/*
 * Captures chunk data on the game thread and hands it over a bounded queue to one background
 * consumer, which hashes each chunk, skips unchanged ones, and stores changed ones into a
 * per-dimension open snapshot recorded through SnapshotManager. A snapshot stays open until its
 * dimension has been idle past the configured gap, a caller forces it, the scheduler fires, or the
 * engine stops. The state shared across the game thread, consumer, scheduler and command callers
 * sits in atomics and concurrent maps. start must run before capture stores anything; stop drains
 * what is left, finalizes, and closes the database last. Tiered retention deletes old snapshots,
 * and optional cloud sync uploads stored files.
 */
package com.elratec.backup;

import com.elratec.ElraTecConfig;
import com.elratec.cloud.CloudSyncWorker;
import com.elratec.notify.NotificationManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2852;
import net.minecraft.class_3218;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * StreamingBackupEngine — captures chunks via queue + background thread.
 *
 * Open snapshots are finalized when:
 *   - A burst of chunk activity finishes (idle gap > N seconds)
 *   - A snapshot is forced (immediate flush)
 *   - The optional scheduler fires
 */
public class StreamingBackupEngine {

    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/Engine");
    public static final StreamingBackupEngine INSTANCE = new StreamingBackupEngine();

    /**
     * Bounded to 8192 entries so a burst cannot grow memory without limit; capture uses offer, so
     * a full queue drops the chunk instead of blocking the game thread.
     */
    private final BlockingQueue<ChunkCapture> queue = new LinkedBlockingQueue<>(8192);
    private final AtomicBoolean running = new AtomicBoolean(false);
    private final AtomicInteger droppedChunks = new AtomicInteger(0);

    private Thread consumerThread;
    private Thread scheduleThread;
    private SnapshotManager snapshotManager;
    private Path backupRoot;
    private ElraTecConfig config;
    private CloudSyncWorker cloudSync;
    private class_3218 world;

    // One open snapshot per dimension
    private final ConcurrentHashMap<String, Long> currentSnapshots = new ConcurrentHashMap<>();
    /**
     * Wall-clock millis of the last stored chunk per dimension; checkIdleSnapshots compares it
     * with now to decide when a snapshot has gone idle.
     */
    private final ConcurrentHashMap<String, Long> lastChunkTime = new ConcurrentHashMap<>();

    // Backup counters for notifications
    private final AtomicInteger lastBackupChunkCount = new AtomicInteger(0);
    /**
     * Seconds since the epoch, set by forceSnapshot.
     */
    private volatile long lastBackupTime = 0;

    private StreamingBackupEngine() {}

    private record ChunkCapture(String dimension, class_1923 pos, class_2487 nbt) {}

    // ─── Capture from main thread ────────────────────────────────────────────

    public static void capture(class_3218 world, class_1923 pos, class_2852 serialized) {
        // Before start, or after stop, captures are ignored rather than queued.
        if (!INSTANCE.running.get()) return;
        class_2487 nbt = serialized.method_12410();
        String dimension = world.method_27983().method_29177().toString();
        boolean offered = INSTANCE.queue.offer(new ChunkCapture(dimension, pos, nbt));
        if (!offered) {
            int dropped = INSTANCE.droppedChunks.incrementAndGet();
            // Logs the first five drops, then every 500th: counts 1 to 5, then 501, 1001 and so
            // on, so a sustained overflow does not flood the log.
            if (dropped <= 5 || dropped % 500 == 1) {
                LOGGER.warn("Backup queue full! Dropped {} chunks total.", dropped);
            }
        }
    }

    // ─── Lifecycle ───────────────────────────────────────────────────────────

    public void start(Path backupRoot, ElraTecConfig config, class_3218 world) throws SQLException, IOException {
        // compareAndSet lets only one caller through, so two start calls cannot create two
        // consumers over one queue.
        if (!running.compareAndSet(false, true)) {
            LOGGER.warn("StreamingBackupEngine already running.");
            return;
        }
        this.backupRoot = backupRoot;
        this.config = config;
        this.world = world;
        try {
            Files.createDirectories(backupRoot);

            Path dbPath = backupRoot.resolve("elratec.db");
            this.snapshotManager = new SnapshotManager(dbPath);
        } catch (SQLException | IOException e) {
            // Nothing was started, so a later start may try again.
            running.set(false);
            // running is reset before rethrowing, so capture keeps ignoring chunks and a later
            // start is not refused as "already running".
            throw e;
        }

        // Start cloud sync
        if (config.isCloudEnabled()) {
            this.cloudSync = new CloudSyncWorker(snapshotManager, config, backupRoot);
            // Cloud init runs on its own thread so start does not wait on it.
            new Thread(cloudSync::start, "ElraTec-CloudInit").start();
        }

        // Daemon, so a consumer stuck in processing cannot keep the JVM alive; stop still joins
        // it.
        consumerThread = new Thread(this::consumerLoop, "ElraTec-Backup");
        consumerThread.setDaemon(true);
        consumerThread.start();

        // Start scheduled backup timer
        startScheduler();

        LOGGER.info("StreamingBackupEngine v0.1.0 started. Root: {} | Cloud: {} | Notify: {}",
            backupRoot.toAbsolutePath(),
            config.isCloudEnabled() ? config.cloudProvider : "off",
            (config.notifyDiscordWebhook.isEmpty() && config.notifySlackWebhook.isEmpty() && config.notifyFeishuWebhook.isEmpty()) ? "off" : "on");
    }

    public void stop() {
        // Clearing running first stops new captures and makes both loops exit at their next check.
        running.set(false);
        if (scheduleThread != null) scheduleThread.interrupt();
        if (consumerThread != null) {
            consumerThread.interrupt();
            // Waits at most 5 seconds for the consumer to finish its current chunk before this
            // thread drains the rest.
            try { consumerThread.join(5000); } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs on the calling thread, so chunks still queued at shutdown are stored instead of
        // lost; finalizing comes after so those chunks land in snapshots that then get closed.
        drainQueue();
        finalizeAllSnapshots();
        if (cloudSync != null) cloudSync.stop();
        // Closed last because draining, finalizing and cloud stop all may still use the database.
        if (snapshotManager != null) snapshotManager.close();
        LOGGER.info("StreamingBackupEngine stopped. Dropped: {}", droppedChunks.get());
    }

    // ─── Main Consumer Loop ──────────────────────────────────────────────────

    private void consumerLoop() {
        LOGGER.info("Backup consumer thread started.");
        while (running.get()) {
            try {
                // Non-blocking poll, so idle checks still run while chunks keep arriving.
                ChunkCapture capture = queue.poll();
                if (capture != null) {
                    processChunk(capture);
                }
                // Only close idle snapshots — never force-flush on timer
                checkIdleSnapshots();
                // Sleep only if queue empty — let queue drain naturally
                if (capture == null) {
                    // The 100 ms pause only happens on an empty queue; while items remain the loop
                    // spins straight through them.
                    Thread.sleep(100);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // An interrupt, sent by stop, ends the loop even if running is still true.
                break;
            } catch (Exception e) {
                // Any other failure, including the IllegalStateException from a failed snapshot
                // creation, is logged and the loop moves to the next chunk.
                LOGGER.error("Consumer error", e);
            }
        }
        LOGGER.info("Backup consumer thread stopped.");
    }

    private void drainQueue() {
        int drained = 0;
        ChunkCapture capture;
        while ((capture = queue.poll()) != null) {
            try {
                processChunk(capture);
                drained++;
            } catch (Exception e) {
                // Each chunk is handled on its own, so one failure does not abandon the rest of
                // the queue at shutdown.
                LOGGER.error("Error processing drained chunk {}", capture.pos, e);
            }
        }
        if (drained > 0) LOGGER.info("Drained {} chunks on shutdown.", drained);
    }

    // ─── Chunk Processing ────────────────────────────────────────────────────

    private void processChunk(ChunkCapture capture) {
        class_1923 pos = capture.pos;
        class_2487 nbt = capture.nbt;

        String dimension = capture.dimension;

        String sha256 = ChunkStore.computeHash(pos, nbt);
        // A null hash means the chunk could not be hashed; it is skipped without opening a
        // snapshot.
        if (sha256 == null) return;

        String lastHash = snapshotManager.getLastHash(dimension, pos);
        // Matching the last recorded hash for this position means nothing changed, so no snapshot
        // is opened and the idle timer is not refreshed.
        if (sha256.equals(lastHash)) return;

        long snapshotId = getOrCreateSnapshot(dimension);
        // Set only for changed chunks, so a dimension sending unchanged chunks still goes idle and
        // gets finalized.
        lastChunkTime.put(dimension, System.currentTimeMillis());

        Path snapshotDir = backupRoot.resolve("snap-" + snapshotId);
        ChunkStore.StoreResult stored = ChunkStore.storeChunk(snapshotDir, pos, nbt);
        // If storing fails, nothing is recorded, though the snapshot stays open and its idle time
        // was already refreshed.
        if (stored == null) return;

        snapshotManager.recordChunk(snapshotId, dimension, pos, sha256,
            stored.filename(), stored.rawBytes(), stored.zstBytes());

        // Trigger cloud upload
        if (cloudSync != null) {
            // The database is marked before the worker is handed the file, so the queued state is
            // recorded even if the upload fails right away.
            snapshotManager.markCloudQueued(snapshotId, dimension, pos.field_9181, pos.field_9180);
            cloudSync.enqueue(snapshotId, dimension, pos.field_9181, pos.field_9180, stored.filename());
        }

        LOGGER.debug("Stored chunk {} in snapshot {}: {} raw → {} zst",
            pos, snapshotId, stored.rawBytes(), stored.zstBytes());
    }

    // ─── Snapshot Management ─────────────────────────────────────────────────

    private long getOrCreateSnapshot(String dimension) {
        // computeIfAbsent creates at most one snapshot per dimension even if finalization runs
        // concurrently on another thread; the open id is reused until finalizeDimensionSnapshot
        // removes it.
        return currentSnapshots.computeIfAbsent(dimension, dim -> {
            try {
                return snapshotManager.createSnapshot(dim);
            } catch (SQLException e) {
            LOGGER.error("Failed to create snapshot for {}", dim, e);
            // Thrown, so no id is kept for the dimension and the chunk is not recorded.
            throw new IllegalStateException(e);
        }
        });
    }

    /** Finalizes all open snapshots immediately and sends the completion notification. */
    public String forceSnapshot() {
        // Counted before finalizing, because finalizing empties the map.
        int finalized = currentSnapshots.size();
        finalizeAllSnapshots();
        notifyBackupComplete();
        lastBackupTime = System.currentTimeMillis() / 1000L;
        return String.format("Finalized %d snapshot(s). Next chunk will start a fresh snapshot.", finalized);
    }

    private void notifyBackupComplete() {
        if (config == null) return;
        String title = "ElraTec Backup Complete";
        String desc = String.format("Snapshots finalized. Total chunks: %d%nDropped: %d",
            snapshotManager.getTotalChunks(), droppedChunks.get());

        if (config.notifyOnBackupSuccess && !config.notifyDiscordWebhook.isEmpty()) {
            NotificationManager.sendDiscord(config.notifyDiscordWebhook, title, desc, "5763719");
        }
        if (config.notifyOnBackupSuccess && !config.notifyFeishuWebhook.isEmpty()) {
            NotificationManager.sendFeishu(config.notifyFeishuWebhook, title, desc);
        }
        if (config.notifyOnBackupSuccess && !config.notifySlackWebhook.isEmpty()) {
            NotificationManager.sendSlack(config.notifySlackWebhook, "✅ " + title + "\n" + desc);
        }
    }

    /** Forgets a deleted snapshot as its dimension's open snapshot, so the next chunk starts a new one. */
    public void forgetSnapshot(long id) { currentSnapshots.values().remove(id); }

    private void checkIdleSnapshots() {
        long now = System.currentTimeMillis();
        // Falls back to 30 seconds with no config; with snapshotIdleSeconds 30 the gap is 30000
        // ms, and a dimension whose last chunk is 30001 ms old gets finalized.
        long idleMs = (config != null ? config.snapshotIdleSeconds : 30) * 1000L;

        for (Map.Entry<String, Long> entry : currentSnapshots.entrySet()) {
            String dim = entry.getKey();
            Long lastTime = lastChunkTime.get(dim);
            // Dimensions with no recorded chunk time are never finalized here; only stop,
            // forceSnapshot or the scheduler close them.
            if (lastTime != null && (now - lastTime) > idleMs) {
                finalizeDimensionSnapshot(dim);
            }
        }
    }

    private void finalizeAllSnapshots() {
        for (String dim : currentSnapshots.keySet()) {
            finalizeDimensionSnapshot(dim);
        }
    }

    private void finalizeDimensionSnapshot(String dimension) {
        // Removing before finalizing means a concurrent caller gets null and skips, so one id is
        // finalized once; on SQL failure the id is already gone and not retried.
        Long snapshotId = currentSnapshots.remove(dimension);
        if (snapshotId != null) {
            try {
                snapshotManager.finalizeSnapshot(snapshotId);
            } catch (SQLException e) {
                LOGGER.error("Failed to finalize snapshot {} for {}", snapshotId, dimension, e);
            }
        }
    }

    // ─── Scheduled Backup (timer) ────────────────────────────────────────────

    private void startScheduler() {
        // An interval of zero or less disables the scheduler; reloadConfig relies on this check
        // when the new config turns it off.
        if (config == null || config.scheduleIntervalMinutes <= 0) {
            LOGGER.info("Scheduled backup disabled (interval <= 0)");
            return;
        }
        scheduleThread = new Thread(this::scheduleLoop, "ElraTec-Schedule");
        scheduleThread.setDaemon(true);
        scheduleThread.start();
        LOGGER.info("Scheduled backup every {} minutes", config.scheduleIntervalMinutes);
    }

    private void scheduleLoop() {
        // The interval is fixed when the loop starts; with 60 minutes it sleeps 3,600,000 ms. A
        // changed interval only applies after reloadConfig restarts the thread.
        long intervalMs = config.scheduleIntervalMinutes * 60_000L;
        while (running.get()) {
            try {
                // Sleeping first means the first scheduled snapshot comes one full interval after
                // start.
                Thread.sleep(intervalMs);
                if (!running.get()) break;

                // Reads the config field each cycle, so a reload changes this check without
                // waiting for a restart.
                if (config.onlyWhenPlayersOnline && !hasPlayersOnline.get()) {
                    continue; // skip if no players
                }

                LOGGER.info("Scheduled snapshot triggered.");
                forceSnapshot();
                runLayeredRetention();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
    }

    /**
     * Starts true, so scheduled snapshots run until setPlayersOnline(false) is called.
     */
    private final AtomicBoolean hasPlayersOnline = new AtomicBoolean(true);

    public void setPlayersOnline(boolean online) {
        hasPlayersOnline.set(online);
    }

    // ─── Tiered Retention ────────────────────────────────────────────────────

    /**
     * Tiered retention strategy (windows come from the config):
     *   - Within the keep-all window: keep everything
     *   - Within the hourly window: keep 1 per hour per dimension
     *   - Within the daily window: keep 1 per day per dimension
     *   - Older: delete
     *
     * Always keeps at least 1 snapshot overall.
     */
    public void runLayeredRetention() {
        if (snapshotManager == null || config == null) return;

        // Seconds, matching the createdAt values compared below; with retentionKeepAllHours 24,
        // keepAllCutoff is now minus 86400.
        long now = System.currentTimeMillis() / 1000L;
        long keepAllCutoff = now - (config.retentionKeepAllHours * 3600L);
        long hourlyCutoff = now - (config.retentionHourlyDays * 86400L);
        long dailyCutoff = now - (config.retentionDailyDays * 86400L);

        // Copied into a local list so both passes see the same snapshots while deletions go to the
        // database.
        java.util.List<SnapshotManager.SnapshotInfo> allSnapshots = new ArrayList<>(snapshotManager.listSnapshots());
        if (allSnapshots.isEmpty()) return;

        int deleted = 0;
        Set<Long> keep = new HashSet<>();

        // Phase 1: mark snapshots to keep
        Map<String, Long> lastHourly = new HashMap<>();
        Map<String, Long> lastDaily = new HashMap<>();

        for (var s : allSnapshots) {
            if (s.createdAt() >= keepAllCutoff) {
                keep.add(s.id());
            } else if (s.createdAt() >= hourlyCutoff) {
                // Buckets by dimension plus hours since the epoch: createdAt 7200 and 7300 both
                // give bucket 2, so only the first of the two met in list order is kept.
                String key = s.dimension() + ":" + (s.createdAt() / 3600L);
                if (!lastHourly.containsKey(key)) {
                    keep.add(s.id());
                    lastHourly.put(key, s.id());
                }
            } else if (s.createdAt() >= dailyCutoff) {
                // Same scheme with days since the epoch: 86400 and 90000 share day bucket 1.
                String key = s.dimension() + ":" + (s.createdAt() / 86400L);
                if (!lastDaily.containsKey(key)) {
                    keep.add(s.id());
                    lastDaily.put(key, s.id());
                }
            }
            // Older than daily cutoff: not protected, may be deleted
        }

        // Phase 2: delete unprotected snapshots (always leaving at least 1 in total)
        for (var s : allSnapshots) {
            if (keep.contains(s.id())) continue;

            // Counts every snapshot not yet deleted, kept ones included, so this only guarantees
            // one snapshot survives overall.
            long remaining = allSnapshots.size() - deleted;
            if (remaining <= 1) break;

            // A failed delete does not count, so the floor check stays based on snapshots really
            // removed.
            if (snapshotManager.deleteSnapshot(s.id())) {
                deleted++;
            }
        }

        if (deleted > 0) {
            LOGGER.info("Layered retention: {} snapshots deleted.", deleted);
            // Only Discord receives the retention notice; the other webhooks are not used here.
            if (config.notifyOnRetention && !config.notifyDiscordWebhook.isEmpty()) {
                NotificationManager.sendDiscord(config.notifyDiscordWebhook,
                    "ElraTec Retention",
                    deleted + " old snapshots cleaned up.",
                    "16776960");
            }
        }
    }

    /** Alias for runLayeredRetention. */
    public void triggerRetention() { runLayeredRetention(); }

    // ─── Status ──────────────────────────────────────────────────────────────

    public record Status(
        boolean running,
        int queueSize,
        int droppedChunks,
        int openSnapshots,
        long totalChunks,
        String backupRoot
    ) {}

    /**
     * Safe to call before start: totalChunks falls back to 0 and backupRoot to "N/A".
     */
    public Status getStatus() {
        return new Status(
            running.get(),
            queue.size(),
            droppedChunks.get(),
            currentSnapshots.size(),
            snapshotManager != null ? snapshotManager.getTotalChunks() : 0,
            backupRoot != null ? backupRoot.toAbsolutePath().toString() : "N/A"
        );
    }

    public SnapshotManager getSnapshotManager() { return snapshotManager; }
    public Path getBackupRoot() { return backupRoot; }
    public ElraTecConfig getConfig() { return config; }
    public CloudSyncWorker getCloudSync() { return cloudSync; }

    public void reloadConfig(ElraTecConfig newConfig) {
        // The scheduler reads this field, so it is replaced before the old thread is interrupted
        // and a new one started.
        this.config = newConfig;
        // Restart scheduler with the new config
        if (scheduleThread != null) scheduleThread.interrupt();
        startScheduler();
        LOGGER.info("Config hot-reloaded.");
    }
}
