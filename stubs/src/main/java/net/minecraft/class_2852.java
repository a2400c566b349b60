// Stand-in for Minecraft's SerializedChunk (class_2852): a chunk turned into NBT for saving.
package net.minecraft;

import net.fabricmc.loader.impl.StandInMixins;

public class class_2852 {
    private final class_2487 nbt;

    private class_2852(class_2487 nbt) { this.nbt = nbt; }

    /** fromChunk(world, chunk): the mixins' HEAD and RETURN handlers run around it. */
    public static class_2852 method_61793(class_3218 world, class_2791 chunk) {
        Object[] args = {world, chunk};
        StandInMixins.fire(null, "method_61793", "HEAD", args, null);
        class_2852 result = new class_2852(world.serialize(chunk.method_12004()));
        StandInMixins.fire(null, "method_61793", "RETURN", args, result);
        return result;
    }

    /** serialize() */
    public class_2487 method_12410() { return nbt; }
}
