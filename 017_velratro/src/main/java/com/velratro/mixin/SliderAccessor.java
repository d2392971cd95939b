package com.velratro.mixin;

import net.minecraft.class_357;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the current value of vanilla's slider widget. */
@Mixin(class_357.class)
public interface SliderAccessor {
    /**
     * Mixin generates this getter; the field name must match exactly.
     */
    @Accessor("field_22753")
    double velratro$getValue();
}
