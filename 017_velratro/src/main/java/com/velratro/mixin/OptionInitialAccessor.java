/*
 * Exposes class_7172's field_37866 as a plain Object through a generated getter; callers must cast
 * it themselves.
 */
package com.velratro.mixin;

import net.minecraft.class_7172;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7172.class)
public interface OptionInitialAccessor {
    @Accessor("field_37866") Object velratro$initial();
}
