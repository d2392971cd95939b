package com.velratro.mixin;

import java.util.Map;

import net.minecraft.class_1796;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the item-cooldown map and its current tick. */
@Mixin(class_1796.class)
public interface CooldownsAccessor {

    /**
     * Wildcard types: callers must cast keys and values themselves.
     */
    @Accessor("field_8024")
    Map<?, ?> velratro$map();

    /**
     * Current tick counter of this class_1796 instance.
     */
    @Accessor("field_8025")
    int velratro$tick();
}
