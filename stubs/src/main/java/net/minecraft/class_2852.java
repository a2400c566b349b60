// Stand-in for Minecraft's SerializedChunk (class_2852): a chunk turned into NBT for saving.
package net.minecraft;

public class class_2852 {
    private final class_2487 nbt;

    private class_2852(class_2487 nbt) { this.nbt = nbt; }

    /** fromChunk(world, chunk) */
    public static class_2852 method_61793(class_3218 world, class_2791 chunk) {
        return new class_2852(world.serialize(chunk.method_12004()));
    }

    /** serialize() */
    public class_2487 method_12410() { return nbt; }
}
