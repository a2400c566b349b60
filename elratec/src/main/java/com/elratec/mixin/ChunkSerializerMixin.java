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
 * Hooks the static chunk serialization method class_2852.method_61793.
 * After a chunk is serialized, we forward it to StreamingBackupEngine for backup.
 */
@Mixin(class_2852.class)
public class ChunkSerializerMixin {

    /**
     * The injector is static because the target method is static: it takes the level explicitly.
     * Runs after serialization has produced its result, so we get the final serialized chunk.
     */
    @Inject(method = "method_61793", at = @At("RETURN"))
    private static void onChunkSerialized(class_3218 world, class_2791 chunk,
                                          CallbackInfoReturnable<class_2852> cir) {
        class_2852 serialized = cir.getReturnValue();
        // A null result is skipped, so capture never receives null.
        if (serialized != null) {
            StreamingBackupEngine.capture(world, chunk.method_12004(), serialized);
        }
    }
}
