// Stand-in for Minecraft's World (class_1937): its key, block reads, and the explosion source types.
package net.minecraft;

public abstract class class_1937 {
    public static final class_5321<class_1937> field_25179 = key("overworld");
    public static final class_5321<class_1937> field_25180 = key("the_nether");
    public static final class_5321<class_1937> field_25181 = key("the_end");

    /** The world's registry key. */
    protected final class_5321<class_1937> field_25185;

    protected class_1937(class_5321<class_1937> key) { this.field_25185 = key; }

    private static class_5321<class_1937> key(String path) {
        return new class_5321<>(new class_2960("minecraft", path));
    }

    /** getRegistryKey */
    public class_5321<class_1937> method_27983() { return field_25185; }

    /** getBlockState */
    public abstract class_2680 method_8320(class_2338 pos);

    /** ExplosionSourceType: none, block, mob, tnt, trigger. */
    public enum class_7867 { field_40888, field_40889, field_40890, field_40891, field_51779 }
}
