/*
 * Static entry point that turns block breaks, block places and explosions into audit rows through
 * SnapshotManager.insertAuditEvent. init must run first. Before that, and after shutdown, every
 * log call returns without recording anything.
 */
package com.elratec.audit;

import com.elratec.backup.SnapshotManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveAuditLogger {
    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/AuditLogger");
    /**
     * volatile makes init and shutdown visible to other threads. Each log method reads it once
     * into a local, so a shutdown running at the same time cannot null it between the check and
     * the call.
     */
    private static volatile SnapshotManager sm;

    public static void init(SnapshotManager snapshotManager) {
        sm = snapshotManager;
        LOGGER.info("LiveAuditLogger initialized.");
    }

    public static void shutdown() {
        sm = null;
    }

    public static void logBlockBreak(String dimension, String playerName, int x, int y, int z, String blockId) {
        SnapshotManager m = sm;
        if (m == null) return;
        // A break is recorded as blockId changing to "air", with no extra detail.
        m.insertAuditEvent("block_break", dimension, playerName, x, y, z, blockId, "air", "");
    }

    public static void logBlockPlace(String dimension, String playerName, int x, int y, int z, String blockId) {
        SnapshotManager m = sm;
        if (m == null) return;
        // A place is the mirror case: "air" changing to blockId.
        m.insertAuditEvent("block_place", dimension, playerName, x, y, z, "air", blockId, "");
    }

    public static void logExplosion(String dimension, int x, int y, int z, float power, String source) {
        SnapshotManager m = sm;
        if (m == null) return;
        // Explosions have no player or block ids. The details go into the last argument, with
        // power rounded to one decimal, e.g. "power=4.0 source=tnt".
        m.insertAuditEvent("explosion", dimension, "", x, y, z, "", "", String.format("power=%.1f source=%s", power, source));
    }
}
