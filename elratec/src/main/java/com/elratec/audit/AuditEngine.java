/*
 * Compares two backup snapshots and reports which chunk sections changed their block-state data
 * between them. diffSnapshots pairs the chunks of both snapshots by dimension and coordinates, and
 * hands each pair to diffChunkSections. That method loads both files through readZstNbt, hashes
 * every section's "block_states" compound with SHA-256 through hashNbt, and compares the hashes by
 * section Y. Sections are driven from the older chunk, so only its sections can be reported. The
 * per-thread digest is the only state the static methods share.
 */
package com.elratec.audit;

import com.elratec.backup.SnapshotManager;
import com.github.luben.zstd.Zstd;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2507;
import net.minecraft.class_2520;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuditEngine {
    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/Audit");
    /**
     * MessageDigest instances hold internal state, so each thread gets its own; digest() resets
     * the instance, so one thread can reuse it across calls.
     */
    private static final ThreadLocal<MessageDigest> SHA256 = ThreadLocal.withInitial(() -> {
        try { return MessageDigest.getInstance("SHA-256"); }
        catch (NoSuchAlgorithmException e) { throw new RuntimeException(e); }
    });

    /**
     * One reported section: the chunk coordinates, the section's "Y" value from the NBT, and the
     * dimension id taken from the older chunk record.
     */
    public record SectionDiff(int chunkX, int chunkZ, int sectionY, String dimension) {}

    public record SnapshotDiffResult(int totalChunks, int changedChunks, int changedSections, List<SectionDiff> sections) {}

    /**
     * Chunks are matched by dimension and "x:z", so chunks of different dimensions are never
     * compared. A chunk present in just one of the two snapshots is neither compared nor counted,
     * so totalChunks counts only the chunks found in both.
     */
    public static SnapshotDiffResult diffSnapshots(SnapshotManager sm, Path backupRoot, long olderSnapshot, long newerSnapshot) {
        List<SnapshotManager.ChunkPosWithPath> olderChunks = sm.getSnapshotChunks(olderSnapshot);
        List<SnapshotManager.ChunkPosWithPath> newerChunks = sm.getSnapshotChunks(newerSnapshot);
        Map<String, SnapshotManager.ChunkPosWithPath> newerMap = new HashMap<>();
        // If two newer records share a key, put keeps the last one. A key looks like
        // "minecraft:overworld:3:-2", so equal x and z in different dimensions stay apart.
        for (SnapshotManager.ChunkPosWithPath c : newerChunks) newerMap.put(c.dimension() + ":" + c.x() + ":" + c.z(), c);

        // Each snapshot's chunk files are stored under its own "snap-<id>" directory, and
        // storedPath is resolved inside it.
        Path olderDir = backupRoot.resolve("snap-" + olderSnapshot);
        Path newerDir = backupRoot.resolve("snap-" + newerSnapshot);
        int changedChunks = 0, compared = 0;
        List<SectionDiff> allDiffs = new ArrayList<>();

        for (SnapshotManager.ChunkPosWithPath oldChunk : olderChunks) {
            String key = oldChunk.dimension() + ":" + oldChunk.x() + ":" + oldChunk.z();
            SnapshotManager.ChunkPosWithPath newChunk = newerMap.get(key);
            if (newChunk == null) continue;
            compared++;

            try {
                List<SectionDiff> diffs = diffChunkSections(olderDir.resolve(oldChunk.storedPath()), newerDir.resolve(newChunk.storedPath()),
                    oldChunk.x(), oldChunk.z(), oldChunk.dimension());
                if (!diffs.isEmpty()) { changedChunks++; allDiffs.addAll(diffs); }
            } catch (Exception e) {
                // compared was already incremented, so a chunk whose diff throws still counts
                // toward totalChunks but never toward changedChunks.
                LOGGER.debug("Failed to diff chunk ({},{}): {}", oldChunk.x(), oldChunk.z(), e.getMessage());
            }
        }
        return new SnapshotDiffResult(compared, changedChunks, allDiffs.size(), allDiffs);
    }

    private static List<SectionDiff> diffChunkSections(Path oldPath, Path newPath, int cx, int cz, String dimension) throws Exception {
        class_2487 oldNbt = readZstNbt(oldPath);
        class_2487 newNbt = readZstNbt(newPath);
        // A missing or unreadable file on either side yields an empty list, so that chunk is
        // counted as unchanged.
        if (oldNbt == null || newNbt == null) return List.of();

        class_2499 oldSections = oldNbt.method_10554("sections").orElse(null);
        class_2499 newSections = newNbt.method_10554("sections").orElse(null);
        if (oldSections == null || newSections == null) return List.of();

        // Maps section Y to the hash of the newer section's block_states. A section without
        // block_states is left out, and a repeated Y keeps the last section.
        Map<Integer, byte[]> newHashes = new HashMap<>();
        for (int i = 0; i < newSections.size(); i++) {
            class_2487 sec = newSections.method_10602(i).orElse(null);
            if (sec == null) continue;
            // A section without a "Y" byte is treated as Y 0.
            int sy = sec.method_10571("Y").orElse((byte) 0);
            class_2487 bs = sec.method_10562("block_states").orElse(null);
            if (bs != null) newHashes.put(sy, hashNbt(bs));
        }

        List<SectionDiff> diffs = new ArrayList<>();
        for (int i = 0; i < oldSections.size(); i++) {
            class_2487 oldSec = oldSections.method_10602(i).orElse(null);
            if (oldSec == null) continue;
            int sy = oldSec.method_10571("Y").orElse((byte) 0);
            class_2487 oldBs = oldSec.method_10562("block_states").orElse(null);
            if (oldBs == null) continue;

            byte[] oldHash = hashNbt(oldBs);
            // A section is reported when the hashes differ or the newer chunk has no block_states
            // at that Y. A section found only in the newer chunk is never reported: if the old
            // chunk has Y 0 to 3 and the new one has Y 0 to 4, Y 4 is not checked.
            byte[] newHash = newHashes.get(sy);
            if (newHash == null || !Arrays.equals(oldHash, newHash))
                diffs.add(new SectionDiff(cx, cz, sy, dimension));
        }
        return diffs;
    }

    /**
     * The hash covers the compound's serialized bytes as written by class_2507.method_10628. On
     * IOException it returns an empty array instead of a digest.
     */
    private static byte[] hashNbt(class_2520 element) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            class_2507.method_10628((class_2487) element, dos);
            dos.flush();
            return SHA256.get().digest(baos.toByteArray());
        } catch (IOException e) { return new byte[0]; }
    }

    private static class_2487 readZstNbt(Path path) {
        try {
            if (!Files.exists(path)) return null;
            byte[] zst = Files.readAllBytes(path);
            // The decompressed buffer size comes from the size recorded in the Zstandard frame.
            // Any failure here, or a missing file, makes the method return null.
            byte[] raw = Zstd.decompress(zst, (int) Zstd.decompressedSize(zst));
            return class_2507.method_10627(new DataInputStream(new ByteArrayInputStream(raw)));
        } catch (Exception e) { return null; }
    }
}
