/*
 * Generates a getter and a setter for the renderer's field_18765, reached by casting a class_757
 * to this interface. @Mutable permits the setter even when the field is final.
 */
package com.velratro.mixin;

import net.minecraft.class_4184;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and replaces the renderer's main camera. */
@Mixin(class_757.class)
public interface GameRendererCameraAccessor {
    @Accessor("field_18765")
    class_4184 velratro$getMainCamera();

    @Mutable
    @Accessor("field_18765")
    void velratro$setMainCamera(class_4184 camera);
}
