/*
 * Generated getter for the private field_59826 of class_332, reached by casting a graphics object
 * to this interface.
 */
package com.velratro.mixin;

import net.minecraft.class_11246;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the GuiGraphics render state. */
@Mixin(class_332.class)
public interface GuiGraphicsAccessor {
    @Accessor("field_59826")
    class_11246 velratro$state();
}
