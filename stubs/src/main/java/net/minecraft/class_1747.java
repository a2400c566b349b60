// Stand-in for Minecraft's BlockItem (class_1747): places its block where there is air.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block) { this.block = block; }

    /** place(context): SUCCESS on air, FAIL where a block stands. */
    public class_1269 method_7712(class_1750 context) {
        class_1269 result = class_1269.field_5814;
        if (context.method_8045() instanceof class_3218 world && world.method_8320(context.method_8037()).method_26215()) {
            world.setBlock(context.method_8037(), new class_2680(block));
            result = class_1269.field_5812;
        }
        return result;
    }
}
