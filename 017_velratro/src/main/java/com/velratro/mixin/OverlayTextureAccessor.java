/*
 * Generated getter that reads class_4608's class_1043 field field_21013, so other code can reach
 * it directly.
 */
package com.velratro.mixin;

import net.minecraft.class_1043;
import net.minecraft.class_4608;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_4608.class)
public interface OverlayTextureAccessor {
    @Accessor("field_21013") class_1043 velratro$texture();
}
