package com.elratec.backup;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.class_1923;
import net.minecraft.class_2487;
import net.minecraft.class_2507;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Patches .mca region files with individual chunk data from ElraTec backups.
 *
 * MCA format:
 * - Header: 4096 bytes (location table) + 4096 bytes (timestamp table)
 * - 1024 chunk entries, each 4 bytes in location table
 * - Location entry: 3 bytes offset (in 4KB sectors) + 1 byte size
 * - Chunk data at sector offset: 4 bytes length + 1 byte compression type + data
 * - Compression types: 1=GZip, 2=Zlib
 * - External chunks: .mcc file next to region file; the chunk's sector holds length 1 and the
 *   compression byte with bit 0x80 set
 */
public class RegionPatcher {
    private static final Logger LOGGER = LoggerFactory.getLogger("ElraTec/RegionPatcher");

    private static final int SECTOR_SIZE = 4096;
    private static final int LOCATION_TABLE_ENTRIES = 1024;
    private static final byte COMPRESSION_GZIP = 1;
    private static final byte COMPRESSION_ZLIB = 2;
    private static final byte EXTERNAL_FLAG = (byte) 0x80;

    private final Path regionDir;
    private final Path regionPath;
    private final int regionX;
    private final int regionZ;

    public RegionPatcher(Path worldRegionDir, int regionX, int regionZ) {
        this.regionDir = worldRegionDir;
        this.regionX = regionX;
        this.regionZ = regionZ;
        this.regionPath = worldRegionDir.resolve(
                String.format("r.%d.%d.mca", regionX, regionZ));
    }

    /**
     * Inject a chunk into the region file.
     *
     * @param pos the chunk position
     * @param nbt the chunk NBT data
     * @return true if successful
     */
    public boolean injectChunk(class_1923 pos, class_2487 nbt) throws IOException {
        Path mccPath = getMccPath(pos);

        // Compress the NBT data
        byte[] zlibNbt = compressNbt(nbt);

        // Ensure directory exists
        Files.createDirectories(regionDir);

        // Write as external .mcc file
        Files.write(mccPath, zlibNbt);
        // The .mcc file is written before the table entry. If the table update throws, the .mcc is
        // left on disk and the entry stays unchanged.
        updateLocationTable(pos, (byte) (COMPRESSION_ZLIB | EXTERNAL_FLAG));

        LOGGER.debug("Injected chunk {} as external .mcc ({} bytes)", pos, zlibNbt.length);
        return true;
    }

    /**
     * Read a chunk from the region file.
     *
     * @param pos the chunk position
     * @return the chunk NBT data, or null if not found
     */
    public class_2487 readChunk(class_1923 pos) throws IOException {
        if (!Files.exists(regionPath)) {
            return null;
        }

        int index = getChunkIndex(pos);
        byte[] locEntry = readLocationEntry(index);
        int offset = getSectorOffset(locEntry);

        // Offset 0 means no chunk is stored, since sectors 0 and 1 hold the two header tables.
        if (offset == 0) {
            return null; // Chunk not present
        }

        // The sector count is read from the last location byte. The whole run of sectors is
        // read, including padding past the payload.
        int sectorCount = locEntry[3] & 0xFF;
        byte[] sectorData = new byte[sectorCount * SECTOR_SIZE];
        try (RandomAccessFile raf = new RandomAccessFile(regionPath.toFile(), "r")) {
            // The cast to long keeps the byte position from overflowing. The offset can reach
            // 2^24-1 sectors, and even sector 0x80000 times 4096 is already 2^31.
            raf.seek((long) offset * SECTOR_SIZE);
            raf.readFully(sectorData);
        }
        // First 4 bytes: length (big-endian), then 1 byte compression, then data
        int payloadLen = java.nio.ByteBuffer.wrap(sectorData, 0, 4).order(java.nio.ByteOrder.BIG_ENDIAN).getInt();
        byte compressionType = getCompressionType(sectorData);
        byte[] compressed;

        if (isExternal(compressionType)) {
            Path mccPath = getMccPath(pos);
            if (!Files.exists(mccPath)) {
                return null;
            }
            compressed = Files.readAllBytes(mccPath);
            // EXTERNAL_FLAG is the byte -128, so this clears the high bit. For example, 0x82
            // (-126) minus -128 gives 2, which is zlib.
            compressionType = (byte) (compressionType - EXTERNAL_FLAG);
        } else {
            // The stored length counts the compression-type byte, so the data is one byte shorter.
            // It starts after the 4 length bytes and the type byte, at index 5.
            compressed = new byte[payloadLen - 1];
            System.arraycopy(sectorData, 5, compressed, 0, compressed.length);
        }

        return decompressNbt(compressed, compressionType);
    }

    private void updateLocationTable(class_1923 pos, byte compressionType) throws IOException {
        int index = getChunkIndex(pos);

        // The chunk's sector holds only the payload header: length 1 (big-endian), which counts
        // just the compression byte, then the compression type with the external flag. The data
        // itself is in the .mcc file.
        byte[] sector = new byte[SECTOR_SIZE];
        sector[3] = 1;
        sector[4] = compressionType;

        if (!Files.exists(regionPath)) {
            // Create new region file with an empty header: 4096 bytes of locations, then 4096 of
            // timestamps.
            Files.createDirectories(regionDir);
            try (java.io.FileOutputStream fos = new java.io.FileOutputStream(regionPath.toFile())) {
                fos.write(new byte[2 * SECTOR_SIZE]);
            }
        }
        try (RandomAccessFile raf = new RandomAccessFile(regionPath.toFile(), "rw")) {
            byte[] entry = new byte[4];
            raf.seek(index * 4L);
            raf.readFully(entry);
            // A chunk already stored keeps its first sector. Otherwise the sector is appended after
            // the last one in the file; sectors 0 and 1 are the header.
            int offset = getSectorOffset(entry);
            if (offset < 2) offset = (int) ((raf.length() + SECTOR_SIZE - 1) / SECTOR_SIZE);
            raf.seek((long) offset * SECTOR_SIZE);
            raf.write(sector);

            // Location entry: 3 bytes sector offset, then the sector count, 1.
            entry = new byte[] {(byte) (offset >> 16), (byte) (offset >> 8), (byte) offset, 1};
            raf.seek(index * 4L);
            raf.write(entry);
            // Update timestamp too (offset by 4096 = timestamp table start)
            raf.seek(SECTOR_SIZE + index * 4L);
            // The timestamp is in seconds, truncated to 32 bits, written big-endian.
            int timestamp = (int) (System.currentTimeMillis() / 1000);
            raf.writeInt(timestamp);
        }
    }

    private byte[] readLocationEntry(int index) throws IOException {
        byte[] entry = new byte[4];
        try (RandomAccessFile raf = new RandomAccessFile(regionPath.toFile(), "r")) {
            raf.seek(index * 4L);
            raf.readFully(entry);
        }
        return entry;
    }

    private int getSectorOffset(byte[] entry) {
        return ((entry[0] & 0xFF) << 16) | ((entry[1] & 0xFF) << 8) | (entry[2] & 0xFF);
    }

    /** The compression byte follows the 4-byte length at the start of the chunk's sector. */
    private byte getCompressionType(byte[] sectorData) {
        return sectorData[4];
    }

    private boolean isExternal(byte compressionType) {
        return (compressionType & EXTERNAL_FLAG) != 0;
    }

    private int getChunkIndex(class_1923 pos) {
        // Masking with 31 also maps negative coordinates into 0..31. For example, chunk (-1, 2)
        // gives local (31, 2), which is index 31 + 2*32 = 95. The index is always in 0..1023.
        int localX = pos.field_9181 & 31;
        int localZ = pos.field_9180 & 31;
        return localX + localZ * 32;
    }

    private Path getMccPath(class_1923 pos) {
        // The name uses absolute chunk coordinates, not the local ones, so it stays unique across
        // every region sharing this directory.
        return regionDir.resolve(String.format("c.%d.%d.mcc", pos.field_9181, pos.field_9180));
    }

    private byte[] compressNbt(class_2487 nbt) throws IOException {
        // Write raw NBT first, then zlib compress it
        java.io.ByteArrayOutputStream baos = new java.io.ByteArrayOutputStream();
        java.io.DataOutputStream dos = new java.io.DataOutputStream(baos);
        class_2507.method_10628(nbt, dos);
        dos.flush();
        byte[] raw = baos.toByteArray();

        // Zlib compress
        java.io.ByteArrayOutputStream zBaos = new java.io.ByteArrayOutputStream();
        // DeflaterOutputStream with its default Deflater writes the zlib format, header included.
        // That is what type 2 expects when the data is read back.
        try (java.util.zip.DeflaterOutputStream def = new java.util.zip.DeflaterOutputStream(zBaos)) {
            def.write(raw);
            def.finish();
        }
        return zBaos.toByteArray();
    }

    private class_2487 decompressNbt(byte[] compressed, byte compressionType) throws IOException {
        byte[] raw;

        if (compressionType == COMPRESSION_ZLIB) {
            java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(compressed);
            java.util.zip.InflaterInputStream iis = new java.util.zip.InflaterInputStream(bais);
            raw = iis.readAllBytes();
        } else if (compressionType == COMPRESSION_GZIP) {
            java.io.ByteArrayInputStream bais = new java.io.ByteArrayInputStream(compressed);
            java.util.zip.GZIPInputStream gzis = new java.util.zip.GZIPInputStream(bais);
            raw = gzis.readAllBytes();
        } else {
            throw new IOException("Unsupported compression type: " + compressionType);
        }

        java.io.DataInputStream dis = new java.io.DataInputStream(
                new java.io.ByteArrayInputStream(raw));
        return class_2507.method_10627(dis);
    }
}
