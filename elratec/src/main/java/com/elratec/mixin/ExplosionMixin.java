package com.elratec.mixin;

import com.elratec.audit.LiveAuditLogger;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1937;
import net.minecraft.class_2394;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_5362;
import net.minecraft.class_6880;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Inject at ServerWorld.method_8454 (createExplosion) to capture explosions.
 * <p>
 * Every explosion on a server world goes through this method, so the mixin fires at its head,
 * before any block is destroyed.
 */
@Mixin(class_3218.class)
public class ExplosionMixin {

    @Inject(method = "method_8454", at = @At("HEAD"))
    private void onExplosion(class_1297 entity, class_1282 damageSource, class_5362 behavior,
                             double x, double y, double z, float power, boolean createFire,
                             class_1937.class_7867 sourceType, class_2394 smallParticle,
                             class_2394 largeParticle, class_6880<class_3414> sound, CallbackInfo ci) {
        // The exploding world's own key: the field holding it is declared in class_1937, not in the target.
        String dimension = ((class_3218) (Object) this).method_27983().method_29177().toString();
        // The position is the block holding the explosion's centre.
        LiveAuditLogger.logExplosion(dimension, (int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z),
            power, sourceName(sourceType));
    }

    /**
     * The source type as a lower-case word. An intermediary constant's own name (field_40891) is no
     * word, so each constant is named here.
     */
    private static String sourceName(class_1937.class_7867 sourceType) {
        return switch (sourceType) {
            case field_40888 -> "none";
            case field_40889 -> "block";
            case field_40890 -> "mob";
            case field_40891 -> "tnt";
            case field_51779 -> "trigger";
        };
    }
}
