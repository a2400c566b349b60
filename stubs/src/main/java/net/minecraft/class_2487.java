// Stand-in for Minecraft's NbtCompound (class_2487), holding an adventure-nbt compound.
// Getters return Optional, as in the 1.21.5 API.
package net.minecraft;

import java.util.Optional;

import net.kyori.adventure.nbt.ByteBinaryTag;
import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

/**
 * Holds an immutable adventure-nbt compound, whereas the game's NbtCompound is a mutable map with
 * put methods.
 */
public class class_2487 implements class_2520 {
    final CompoundBinaryTag tag;

    public class_2487(CompoundBinaryTag tag) { this.tag = tag; }

    /** getList */
    public Optional<class_2499> method_10554(String key) {
        return tag.get(key) instanceof ListBinaryTag list ? Optional.of(new class_2499(list)) : Optional.empty();
    }

    /** getByte */
    public Optional<Byte> method_10571(String key) {
        return tag.get(key) instanceof ByteBinaryTag b ? Optional.of(b.value()) : Optional.empty();
    }

    /** getCompound */
    public Optional<class_2487> method_10562(String key) {
        return tag.get(key) instanceof CompoundBinaryTag c ? Optional.of(new class_2487(c)) : Optional.empty();
    }

    @Override
    public String toString() { return tag.toString(); }
}
