package com.elratec.backup;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1923;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each method runs on the single conn; recordChunk and deleteSnapshot turn its auto-commit off for
 * their own transaction and back on after the commit or rollback.
 */
public class SnapshotManager {
    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/SnapshotManager");
    /**
     * Written to the meta table once migrations finish, so it must equal the number of the last
     * migrateV step called in the constructor.
     */
    private static final int SCHEMA_VERSION = 3;

    /**
     * Opened in the constructor and released only by close().
     */
    private final Connection conn;

    /**
     * createdAt is epoch seconds; chunkCount and totalZst are running totals that recordChunk
     * raises by one and by zstBytes on each committed call.
     */
    public record SnapshotInfo(long id, String dimension, long createdAt, int chunkCount, long totalZst, boolean finalized) {}
    /**
     * One snapshot_chunks row without its byte sizes, as returned by getSnapshotChunks.
     */
    public record ChunkPosWithPath(String dimension, int x, int z, String hash, String storedPath) {}

    public SnapshotManager(Path dbPath) throws SQLException {
        // Checked before connecting because the SQLite driver creates the file on connect, which
        // would make every file look like an existing one.
        boolean isNew = !Files.exists(dbPath);
        conn = DriverManager.getConnection("jdbc:sqlite:" + dbPath.toAbsolutePath());
        try (Statement stmt = conn.createStatement()) {
            // Write-ahead logging lets readers proceed while a write is in progress.
            stmt.execute("PRAGMA journal_mode=WAL");
            // With WAL this syncs less often than FULL, trading some durability on power loss for
            // faster writes.
            stmt.execute("PRAGMA synchronous=NORMAL");
            // A statement that meets a lock waits up to 5000 ms before failing as busy.
            stmt.execute("PRAGMA busy_timeout=5000");
        }

        // A new file reports version 0 and runs all three migrations; an existing file at version
        // 2 runs only migrateV3.
        int version = isNew ? 0 : getSchemaVersion();
        // Migrations run oldest first and each is skipped once its version is reached. A failed one
        // throws before the version is set, so the next open runs it again. Every statement uses
        // IF NOT EXISTS, so running one again on an existing file is harmless.
        if (version < 1) migrateV1();
        if (version < 2) migrateV2();
        if (version < 3) migrateV3();
        // Reached only if no migration threw; the version row is rewritten on every open, even
        // when it already reads 3.
        setSchemaVersion(SCHEMA_VERSION);
        LOGGER.info("SnapshotManager ready (schema v{}): {}", SCHEMA_VERSION, dbPath);
    }

    private int getSchemaVersion() {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT value FROM meta WHERE key='schema_version'")) {
            // The version is stored as text. A missing row, or a missing meta table, which raises
            // SQLException, both yield 0.
            if (rs.next()) return Integer.parseInt(rs.getString("value"));
        } catch (SQLException ignored) {}
        return 0;
    }

    private void setSchemaVersion(int v) {
        try (Statement stmt = conn.createStatement()) {
            // The meta table is created here rather than in a migration, so it exists before its
            // first write.
            stmt.execute("CREATE TABLE IF NOT EXISTS meta(key TEXT PRIMARY KEY, value TEXT)");
            // key is the primary key, so REPLACE keeps a single schema_version row. v is an int,
            // so the concatenated literal is always a plain number.
            stmt.execute("INSERT OR REPLACE INTO meta(key, value) VALUES('schema_version','" + v + "')");
        } catch (SQLException e) { LOGGER.error("Failed to set schema version", e); }
    }

    /**
     * Creates the core tables: snapshots, one row per snapshot; chunk_hashes, one row per chunk
     * position; snapshot_chunks, one row per chunk per snapshot.
     */
    private void migrateV1() throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS snapshots (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    dimension TEXT NOT NULL,
                    created_at INTEGER NOT NULL,
                    finalized INTEGER DEFAULT 0,
                    chunk_count INTEGER DEFAULT 0,
                    total_zst INTEGER DEFAULT 0
                )
            """);
            // The primary key on position alone means the table holds only the latest hash for
            // each chunk, whichever snapshot wrote it.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS chunk_hashes (
                    dimension TEXT NOT NULL,
                    chunk_x INTEGER NOT NULL,
                    chunk_z INTEGER NOT NULL,
                    last_hash TEXT NOT NULL,
                    last_snapshot_id INTEGER NOT NULL,
                    PRIMARY KEY (dimension, chunk_x, chunk_z)
                )
            """);
            // recordChunk inserts without a column list, so its eight values must follow this
            // column order.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS snapshot_chunks (
                    snapshot_id INTEGER NOT NULL,
                    dimension TEXT NOT NULL,
                    chunk_x INTEGER NOT NULL,
                    chunk_z INTEGER NOT NULL,
                    hash TEXT NOT NULL,
                    stored_path TEXT NOT NULL,
                    raw_bytes INTEGER NOT NULL,
                    zst_bytes INTEGER NOT NULL,
                    PRIMARY KEY (snapshot_id, dimension, chunk_x, chunk_z)
                )
            """);
            LOGGER.info("Migrated to schema v1");
        } catch (SQLException e) { LOGGER.error("V1 migration failed", e); throw e; }
    }

    private void migrateV2() throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            // Keyed like snapshot_chunks; markCloudQueued inserts positional values, so synced and
            // error_count must stay the fifth and sixth columns.
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS cloud_objects (
                    snapshot_id INTEGER NOT NULL,
                    dimension TEXT NOT NULL,
                    chunk_x INTEGER NOT NULL,
                    chunk_z INTEGER NOT NULL,
                    synced INTEGER DEFAULT 0,
                    error_count INTEGER DEFAULT 0,
                    PRIMARY KEY (snapshot_id, dimension, chunk_x, chunk_z)
                )
            """);
            LOGGER.info("Migrated to schema v2 (cloud_objects)");
        } catch (SQLException e) { LOGGER.error("V2 migration failed", e); throw e; }
    }

    private void migrateV3() throws SQLException {
        try (Statement stmt = conn.createStatement()) {
            stmt.execute("""
                CREATE TABLE IF NOT EXISTS audit_events (
                    id INTEGER PRIMARY KEY AUTOINCREMENT,
                    dimension TEXT NOT NULL,
                    event_type TEXT NOT NULL,
                    player_name TEXT NOT NULL DEFAULT '',
                    x INTEGER NOT NULL,
                    y INTEGER NOT NULL,
                    z INTEGER NOT NULL,
                    block_from TEXT DEFAULT '',
                    block_to TEXT DEFAULT '',
                    extra TEXT DEFAULT '',
                    created_at INTEGER NOT NULL
                )
            """);
            // Serves queryAuditEvents when it filters by dimension and orders by created_at.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_audit_dim_time ON audit_events(dimension, created_at)");
            // Serves queryAuditEvents when it filters by player name.
            stmt.execute("CREATE INDEX IF NOT EXISTS idx_audit_player ON audit_events(player_name, created_at)");
            LOGGER.info("Migrated to schema v3 (audit_events)");
        } catch (SQLException e) { LOGGER.error("V3 migration failed", e); throw e; }
    }

    // === Audit ===
    public void insertAuditEvent(String eventType, String dimension, String playerName,
                                  int x, int y, int z, String blockFrom, String blockTo, String extra) {
        // Null player, block and extra values become empty strings; dimension and eventType pass
        // through unchanged, so a null there breaks NOT NULL and is only logged at debug level.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT INTO audit_events(dimension, event_type, player_name, x, y, z, block_from, block_to, extra, created_at) " +
                "VALUES (?,?,?,?,?,?,?,?,?,?)")) {
            ps.setString(1, dimension);
            ps.setString(2, eventType);
            ps.setString(3, playerName != null ? playerName : "");
            ps.setInt(4, x); ps.setInt(5, y); ps.setInt(6, z);
            ps.setString(7, blockFrom != null ? blockFrom : "");
            ps.setString(8, blockTo != null ? blockTo : "");
            ps.setString(9, extra != null ? extra : "");
            // Seconds, matching snapshots.created_at and the startTime and endTime filters of
            // queryAuditEvents.
            ps.setLong(10, System.currentTimeMillis() / 1000);
            ps.executeUpdate();
        } catch (SQLException e) { LOGGER.debug("insertAuditEvent: {}", e.getMessage()); }
    }

    public record AuditEvent(long id, String dimension, String eventType, String playerName,
                              int x, int y, int z, String blockFrom, String blockTo, String extra, long createdAt) {}

    /**
     * A null or empty dimension or playerName, and a startTime or endTime of 0 or below, each
     * leave that filter out. Results are newest first.
     */
    public List<AuditEvent> queryAuditEvents(String dimension, String playerName, int limit, long startTime, long endTime) {
        List<AuditEvent> list = new ArrayList<>();
        // WHERE 1=1 lets every optional filter be appended uniformly as an AND clause.
        StringBuilder sql = new StringBuilder("SELECT * FROM audit_events WHERE 1=1");
        List<Object> params = new ArrayList<>();
        if (dimension != null && !dimension.isEmpty()) { sql.append(" AND dimension=?"); params.add(dimension); }
        if (playerName != null && !playerName.isEmpty()) { sql.append(" AND player_name=?"); params.add(playerName); }
        if (startTime > 0) { sql.append(" AND created_at >= ?"); params.add(startTime); }
        if (endTime > 0) { sql.append(" AND created_at <= ?"); params.add(endTime); }
        sql.append(" ORDER BY created_at DESC LIMIT ?");
        // The limit is capped, so a request for 5000 rows returns at most 1000.
        params.add(Math.min(limit, 1000));

        try (PreparedStatement ps = conn.prepareStatement(sql.toString())) {
            // params holds values in the order their placeholders were appended; JDBC indexes are
            // 1-based. The times arrive boxed as Long and the limit as Integer, which picks the
            // setter.
            for (int i = 0; i < params.size(); i++) {
                Object p = params.get(i);
                if (p instanceof String s) ps.setString(i + 1, s);
                else if (p instanceof Long l) ps.setLong(i + 1, l);
                else if (p instanceof Integer in) ps.setInt(i + 1, in);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new AuditEvent(rs.getLong("id"), rs.getString("dimension"),
                        rs.getString("event_type"), rs.getString("player_name"),
                        rs.getInt("x"), rs.getInt("y"), rs.getInt("z"),
                        rs.getString("block_from"), rs.getString("block_to"),
                        rs.getString("extra"), rs.getLong("created_at")));
                }
            }
        } catch (SQLException e) { LOGGER.error("queryAuditEvents failed", e); }
        return list;
    }

    /**
     * Returns the new AUTOINCREMENT id; finalized, chunk_count and total_zst start at their column
     * defaults of 0.
     */
    public long createSnapshot(String dimension) throws SQLException {
        String sql = "INSERT INTO snapshots(dimension, created_at) VALUES (?, ?)";
        try (PreparedStatement ps = conn.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, dimension);
            ps.setLong(2, System.currentTimeMillis() / 1000);
            ps.executeUpdate();
            try (ResultSet rs = ps.getGeneratedKeys()) {
                if (rs.next()) return rs.getLong(1);
            }
        }
        // Reached only if the insert produced no generated key.
        throw new SQLException("Failed to create snapshot");
    }

    /**
     * An unknown id updates no row and raises no error.
     */
    public void finalizeSnapshot(long snapshotId) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement("UPDATE snapshots SET finalized=1 WHERE id=?")) {
            ps.setLong(1, snapshotId);
            ps.executeUpdate();
        }
    }

    public void recordChunk(long snapshotId, String dimension, class_1923 pos, String hash, String storedPath, int rawBytes, int zstBytes) {
        // field_9181 is passed as chunkX and field_9180 as chunkZ.
        recordChunk(snapshotId, dimension, pos.field_9181, pos.field_9180, hash, storedPath, rawBytes, zstBytes);
    }
    /**
     * Writes the chunk row, moves the position's latest hash and raises the snapshot totals in one
     * transaction. Example: chunks recorded with zstBytes 100 and 250 leave chunk_count 2 and
     * total_zst 350.
     */
    public void recordChunk(long snapshotId, String dimension, int chunkX, int chunkZ, String hash, String storedPath, int rawBytes, int zstBytes) {
        try {
            conn.setAutoCommit(false);
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR REPLACE INTO snapshot_chunks VALUES (?,?,?,?,?,?,?,?)")) {
                ps.setLong(1, snapshotId); ps.setString(2, dimension);
                ps.setInt(3, chunkX); ps.setInt(4, chunkZ);
                ps.setString(5, hash); ps.setString(6, storedPath);
                ps.setInt(7, rawBytes); ps.setInt(8, zstBytes);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "INSERT OR REPLACE INTO chunk_hashes VALUES (?,?,?,?,?)")) {
                ps.setString(1, dimension); ps.setInt(2, chunkX); ps.setInt(3, chunkZ);
                ps.setString(4, hash); ps.setLong(5, snapshotId);
                ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    "UPDATE snapshots SET chunk_count=chunk_count+1, total_zst=total_zst+? WHERE id=?")) {
                ps.setInt(1, zstBytes); ps.setLong(2, snapshotId);
                ps.executeUpdate();
            }
            conn.commit();
            conn.setAutoCommit(true);
        } catch (SQLException e) {
            LOGGER.error("Failed to record chunk ({},{})", chunkX, chunkZ, e);
            // Rolls back all three writes and restores auto-commit; the error is not rethrown, so
            // the caller cannot tell the chunk was not recorded.
            try { conn.rollback(); conn.setAutoCommit(true); } catch (SQLException ignored) {}
        }
    }

    // === Cloud Object Tracking ===
    public void markCloudQueued(long snapshotId, String dimension, int cx, int cz) {
        // IGNORE keeps an existing row, so queuing the same chunk again does not reset its synced
        // flag or error_count.
        try (PreparedStatement ps = conn.prepareStatement(
                "INSERT OR IGNORE INTO cloud_objects VALUES (?,?,?,?,0,0)")) {
            ps.setLong(1, snapshotId); ps.setString(2, dimension);
            ps.setInt(3, cx); ps.setInt(4, cz);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    public void markCloudSynced(long snapshotId, String dimension, int cx, int cz) {
        // Only updates; a chunk that was never queued matches no row and nothing changes.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE cloud_objects SET synced=1 WHERE snapshot_id=? AND dimension=? AND chunk_x=? AND chunk_z=?")) {
            ps.setLong(1, snapshotId); ps.setString(2, dimension);
            ps.setInt(3, cx); ps.setInt(4, cz);
            ps.executeUpdate();
        } catch (SQLException e) { LOGGER.debug("markCloudSynced: {}", e.getMessage()); }
    }

    public void markCloudError(long snapshotId, String dimension, int cx, int cz) {
        // Raises the failure count by one and leaves synced as it is.
        try (PreparedStatement ps = conn.prepareStatement(
                "UPDATE cloud_objects SET error_count=error_count+1 WHERE snapshot_id=? AND dimension=? AND chunk_x=? AND chunk_z=?")) {
            ps.setLong(1, snapshotId); ps.setString(2, dimension);
            ps.setInt(3, cx); ps.setInt(4, cz);
            ps.executeUpdate();
        } catch (SQLException ignored) {}
    }

    public String getLastHash(String dimension, class_1923 pos) {
        return getLastHash(dimension, pos.field_9181, pos.field_9180);
    }
    /**
     * Returns null both when the position has no stored hash and when the query fails.
     */
    public String getLastHash(String dimension, int cx, int cz) {
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT last_hash FROM chunk_hashes WHERE dimension=? AND chunk_x=? AND chunk_z=?")) {
            ps.setString(1, dimension); ps.setInt(2, cx); ps.setInt(3, cz);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getString("last_hash");
            }
        } catch (SQLException e) { LOGGER.debug("getLastHash: {}", e.getMessage()); }
        return null;
    }

    public List<SnapshotInfo> listSnapshots() {
        List<SnapshotInfo> list = new ArrayList<>();
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT id, dimension, created_at, finalized, chunk_count, total_zst FROM snapshots ORDER BY id DESC")) {
            while (rs.next()) {
                list.add(new SnapshotInfo(rs.getLong("id"), rs.getString("dimension"),
                        rs.getLong("created_at"), rs.getInt("chunk_count"),
                        rs.getLong("total_zst"), rs.getBoolean("finalized")));
            }
        } catch (SQLException e) { LOGGER.error("listSnapshots failed", e); }
        return list;
    }

    public List<ChunkPosWithPath> getSnapshotChunks(long snapshotId) {
        List<ChunkPosWithPath> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT dimension, chunk_x, chunk_z, hash, stored_path FROM snapshot_chunks WHERE snapshot_id=?")) {
            ps.setLong(1, snapshotId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new ChunkPosWithPath(rs.getString("dimension"),
                            rs.getInt("chunk_x"), rs.getInt("chunk_z"),
                            rs.getString("hash"), rs.getString("stored_path")));
                }
            }
        } catch (SQLException e) { LOGGER.error("getSnapshotChunks failed", e); }
        return list;
    }

    public List<SnapshotInfo> getSnapshotsInRange(long startEpoch, long endEpoch) {
        List<SnapshotInfo> list = new ArrayList<>();
        try (PreparedStatement ps = conn.prepareStatement(
                "SELECT * FROM snapshots WHERE created_at >= ? AND created_at <= ? ORDER BY id")) {
            ps.setLong(1, startEpoch); ps.setLong(2, endEpoch);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new SnapshotInfo(rs.getLong("id"), rs.getString("dimension"),
                            rs.getLong("created_at"), rs.getInt("chunk_count"),
                            rs.getLong("total_zst"), rs.getBoolean("finalized")));
                }
            }
        } catch (SQLException e) { LOGGER.error("getSnapshotsInRange failed", e); }
        return list;
    }

    public long getTotalChunks() {
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT COALESCE(SUM(chunk_count), 0) FROM snapshots")) {
            if (rs.next()) return rs.getLong(1);
        } catch (SQLException ignored) {}
        return 0L;
    }

    /**
     * Delete a snapshot and all its chunk and cloud records. Returns true on success, false when
     * no snapshot has that id or the delete failed.
     */
    public boolean deleteSnapshot(long id) {
        try {
            // Auto-commit is turned off first so the four deletes commit or roll back together.
            conn.setAutoCommit(false);
            // Get chunk paths before deleting
            List<ChunkPosWithPath> chunks = getSnapshotChunks(id);
            // Delete records
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM snapshot_chunks WHERE snapshot_id=?")) {
                ps.setLong(1, id); ps.executeUpdate();
            }
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM cloud_objects WHERE snapshot_id=?")) {
                ps.setLong(1, id); ps.executeUpdate();
            }
            // Removes the latest-hash row for positions this snapshot wrote last; getLastHash
            // returns null for them afterwards even if an older snapshot also holds them.
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM chunk_hashes WHERE last_snapshot_id=?")) {
                ps.setLong(1, id); ps.executeUpdate();
            }
            int deletedSnapshots;
            try (PreparedStatement ps = conn.prepareStatement("DELETE FROM snapshots WHERE id=?")) {
                ps.setLong(1, id); deletedSnapshots = ps.executeUpdate();
            }
            conn.commit();
            conn.setAutoCommit(true);
            LOGGER.info("Deleted snapshot #{} ({} chunks)", id, chunks.size());
            // An id with no snapshot row still commits the other deletes and returns false.
            return deletedSnapshots > 0;
        } catch (SQLException e) {
            LOGGER.error("Failed to delete snapshot #{}", id, e);
            // Undoes every delete made so far in this call and restores auto-commit.
            try { conn.rollback(); conn.setAutoCommit(true); } catch (SQLException ignored) {}
            return false;
        }
    }

    public void close() {
        // After this, every method using conn fails; the catch blocks log or swallow the resulting
        // errors.
        try { conn.close(); } catch (SQLException e) { LOGGER.error("Failed to close database", e); }
    }
}
