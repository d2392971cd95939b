/*
 * Mixin accessor returning class_337's field_2060 map, keyed by UUID with class_345 values, so
 * other code can read the boss events directly.
 */
package com.velratro.mixin;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_337;
import net.minecraft.class_345;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the active boss events. */
@Mixin(class_337.class)
public interface BossOverlayAccessor {

    @Accessor("field_2060")
    Map<UUID, class_345> velratro$events();
}
