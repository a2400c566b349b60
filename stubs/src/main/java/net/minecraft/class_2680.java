// Stand-in for Minecraft's BlockState (class_2680): a block, air or solid.
package net.minecraft;

public record class_2680(class_2248 block) {
    public static final class_2680 AIR = new class_2680(new class_2248("air"));
    public static final class_2680 STONE = new class_2680(new class_2248("stone"));

    /** isAir */
    public boolean method_26215() { return block.name().equals("air"); }
    /** isSolid: every block but air is solid here. */
    public boolean method_51366() { return !method_26215(); }
    /** getBlock */
    public class_2248 method_26204() { return block; }
}
