// Stand-in for Minecraft's ServerPlayerInteractionManager (class_3225): a player's block actions.
package net.minecraft;

public class class_3225 {
    protected class_3218 field_14007;
    protected final class_3222 field_14008;

    public class_3225(class_3218 world, class_3222 player) {
        this.field_14007 = world;
        this.field_14008 = player;
    }

    /** processBlockBreakingAction: START_DESTROY_BLOCK breaks the block at once, as in creative. */
    public void method_14263(class_2338 pos, class_2846.class_2847 action, class_2350 direction, int worldHeight, int sequence) {
        if (action == class_2846.class_2847.field_12968) method_14266(pos);
    }

    /** tryBreakBlock: removes the block. */
    public boolean method_14266(class_2338 pos) {
        field_14007.setBlock(pos, class_2680.AIR);
        return true;
    }
}
