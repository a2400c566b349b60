package com.elratec.mixin;

import com.elratec.backup.StreamingBackupEngine;

import net.minecraft.class_2791;
import net.minecraft.class_2852;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects into chunk serialization to capture chunks as they are serialized
 * and hand them to the {@link StreamingBackupEngine}.
 * <p>
 * We use {@code @At("RETURN")} so we get the final serialized chunk.
 */
@Mixin(class_2852.class)
public class ChunkSerializerMixin {
    /**
     * RETURN gives the final return value. The handler is static because the target method takes
     * the level explicitly.
     */
    @Inject(method = "method_61793", at = @At(value = "RETURN"))
    private static void onChunkSerialized(class_3218 level, class_2791 chunk, CallbackInfoReturnable<class_2852> cir) {
        class_2852 serialized = cir.getReturnValue();
        // A null result is not passed to the backup engine.
        if (serialized != null)
            StreamingBackupEngine.capture(level, chunk.method_12004(), serialized);
    }
}
