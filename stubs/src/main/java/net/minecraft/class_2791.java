// Stand-in for Minecraft's Chunk (class_2791): a loaded chunk of a stand-in world.
package net.minecraft;

public class class_2791 {
    final class_3218 world;
    private final class_1923 pos;

    class_2791(class_3218 world, class_1923 pos) { this.world = world; this.pos = pos; }

    /** getPos */
    public class_1923 method_12004() { return pos; }
}
