package com.elratec.mixin;

import com.elratec.audit.LiveAuditLogger;

import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1747;
import net.minecraft.class_1750;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Inject at BlockItem.method_7712 to capture block placement.
 * <p>
 * Target: {@code place(ItemPlacementContext context)} — logs only when placement succeeds.
 */
@Mixin(class_1747.class)
public class BlockPlaceMixin {

    /**
     * The full descriptor pins one overload. RETURN gives access to the outcome.
     */
    @Inject(method = "method_7712(Lnet/minecraft/class_1750;)Lnet/minecraft/class_1269;",
            at = @At("RETURN"))
    private void onBlockPlaced(class_1750 context, CallbackInfoReturnable<class_1269> cir) {
        class_1269 result = cir.getReturnValue();
        // Only these two result values count as a placement. Any other result logs nothing.
        if (result != class_1269.field_5812 && result != class_1269.field_21466) return;

        class_1657 player = context.method_8036();
        // Placements with no player are skipped.
        if (player == null) return;

        class_1937 world = context.method_8045();
        // Only class_3218 worlds are logged.
        if (!(world instanceof class_3218)) return;

        String dimension = world.method_27983().method_29177().toString();
        class_2338 pos = context.method_8037();
        // The block id comes from the world at pos, where the block now stands: the context's
        // stack may already be used up (the last block of a stack reads as air).
        String blockId = world.method_8320(pos).method_26204().toString();

        LiveAuditLogger.logBlockPlace(dimension, player.method_5477().getString(),
            pos.method_10263(), pos.method_10264(), pos.method_10260(), blockId);
    }
}
