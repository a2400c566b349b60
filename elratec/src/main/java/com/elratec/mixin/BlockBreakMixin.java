package com.elratec.mixin;

import com.elratec.audit.LiveAuditLogger;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3225;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Inject at ServerPlayerInteractionManager (class_3225) to capture block breaks.
 * <p>
 * The mixin fires at the head of tryBreakBlock, which the game calls only when a block really
 * breaks (at once in creative, once mining finishes in survival; a mining start that is aborted
 * never reaches it), before the block is removed, so we can read the block state for auditing.
 */
@Mixin(class_3225.class)
public class BlockBreakMixin {

    /**
     * Shadowed from the target class, so the injector reads the instance's own fields.
     */
    @Shadow protected class_3218 field_14007;
    @Shadow protected class_3222 field_14008;

    /**
     * Runs at HEAD, before the break is processed. The break is logged even if the game later
     * refuses it.
     */
    @Inject(method = "method_14266", at = @At("HEAD"))
    private void onBlockBreak(class_2338 pos, CallbackInfoReturnable<Boolean> cir) {
        String dimension = field_14007.method_27983().method_29177().toString();
        // Read at HEAD, so this is the block still in place before the break.
        class_2680 state = field_14007.method_8320(pos);
        String blockId = state.method_26204().toString();

        // The player is recorded by display string, and the position as separate x, y, z.
        LiveAuditLogger.logBlockBreak(dimension, field_14008.method_5477().getString(),
            pos.method_10263(), pos.method_10264(), pos.method_10260(), blockId);
    }
}
