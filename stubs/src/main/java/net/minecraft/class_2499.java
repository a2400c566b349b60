// Stand-in for Minecraft's NbtList (class_2499), holding an adventure-nbt list.
package net.minecraft;

import java.util.Optional;

import net.kyori.adventure.nbt.CompoundBinaryTag;
import net.kyori.adventure.nbt.ListBinaryTag;

/**
 * Read-only, unlike the game's NbtList, which is mutable.
 */
public class class_2499 implements class_2520 {
    private final ListBinaryTag list;

    class_2499(ListBinaryTag list) { this.list = list; }

    public int size() { return list.size(); }

    /** getCompound(index) */
    public Optional<class_2487> method_10602(int index) {
        return index >= 0 && index < list.size() && list.get(index) instanceof CompoundBinaryTag c
                ? Optional.of(new class_2487(c)) : Optional.empty();
    }
}
