/*
 * Mixin accessor that generates a setter for class_1044's field_63613, letting other code replace
 * that texture's sampler object.
 */
package com.velratro.mixin;

import net.minecraft.class_1044;
import net.minecraft.class_12137;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Overrides an {@link class_1044}'s cached sampler. */
@Mixin(class_1044.class)
public interface AbstractTextureAccessor {

    @Accessor("field_63613")
    void velratro$setSampler(class_12137 sampler);
}
