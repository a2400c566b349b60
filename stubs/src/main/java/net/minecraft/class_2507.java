// Stand-in for Minecraft's NbtIo (class_2507): binary NBT is read and written by adventure-nbt.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import net.kyori.adventure.nbt.BinaryTagIO;

public class class_2507 {
    /** write(NbtCompound, DataOutput) */
    public static void method_10628(class_2487 nbt, DataOutput out) throws IOException {
        BinaryTagIO.writer().write(nbt.tag, out);
    }

    /** read(DataInput) */
    public static class_2487 method_10627(DataInput in) throws IOException {
        return new class_2487(BinaryTagIO.unlimitedReader().read(in));
    }
}
