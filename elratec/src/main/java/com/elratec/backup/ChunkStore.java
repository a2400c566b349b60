/*
 * Serializes chunk NBT with class_2507.method_10628 and uses the bytes three ways. computeHash
 * returns a hex SHA-256 of them. storeChunk compresses them with Zstandard and writes them into a
 * snapshot directory. estimateSize returns their uncompressed length. On IOException, computeHash
 * and storeChunk log and return null, while estimateSize returns 0 without logging.
 */
package com.elratec.backup;

import com.github.luben.zstd.Zstd;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2507;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChunkStore {
    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/ChunkStore");

    /**
     * One digest per thread, since MessageDigest holds state between updates.
     */
    private static final ThreadLocal<MessageDigest> SHA256 = ThreadLocal.withInitial(() -> {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    });

    /**
     * pos is used only in the error log. The hash depends only on the NBT bytes.
     */
    public static String computeHash(class_1923 pos, class_2487 nbt) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            class_2507.method_10628(nbt, dos);
            dos.flush();
            byte[] digest = SHA256.get().digest(baos.toByteArray());
            // The 32-byte digest becomes 64 lowercase hex characters.
            return HexFormat.of().formatHex(digest);
        } catch (IOException e) {
            LOGGER.error("Failed to compute hash for chunk {}", pos, e);
            return null;
        }
    }

    public static StoreResult storeChunk(Path snapshotDir, class_1923 pos, class_2487 nbt) {
        try {
            ByteArrayOutputStream nbtBaos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(nbtBaos);
            class_2507.method_10628(nbt, dos);
            dos.flush();
            byte[] nbtBytes = nbtBaos.toByteArray();

            byte[] compressed = Zstd.compress(nbtBytes);
            // The name is built from the x and z fields, e.g. x 3 and z -2 give "chunk-3--2.zst".
            // Storing the same position again in the same directory overwrites that file.
            String filename = String.format("chunk-%d-%d.zst", pos.field_9181, pos.field_9180);
            Path filePath = snapshotDir.resolve(filename);
            // The directory is created on demand, so a fresh snapshot directory need not exist
            // beforehand.
            Files.createDirectories(snapshotDir);
            Files.write(filePath, compressed);

            // filename is relative to snapshotDir. rawBytes is the uncompressed length and
            // zstBytes the length written to disk.
            return new StoreResult(filename, nbtBytes.length, compressed.length);
        } catch (IOException e) {
            LOGGER.error("Failed to store chunk {}", pos, e);
            return null;
        }
    }

    /**
     * Serializes without compressing, so the result is the raw NBT byte count.
     */
    public static int estimateSize(class_2487 nbt) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            class_2507.method_10628(nbt, dos);
            dos.flush();
            return baos.size();
        } catch (IOException e) {
            return 0;
        }
    }

    public record StoreResult(String filename, int rawBytes, int zstBytes) {}
}
