package com.velratro.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a cooldown entry's end tick. */
@Mixin(targets = "net/minecraft/class_1796$class_1797")
public interface CooldownEndAccessor {

    /**
     * Targets the nested class by name string; comp_3084 is read as an int tick.
     */
    @Accessor("comp_3084")
    int velratro$end();
}
