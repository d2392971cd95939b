/*
 * Mixin accessor reading class_419's field_52131 as a class_9812, so other code can inspect that
 * screen's disconnect details.
 */
package com.velratro.mixin;

import net.minecraft.class_419;
import net.minecraft.class_9812;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the disconnected screen's disconnection details. */
@Mixin(class_419.class)
public interface DisconnectedAccessor {
    @Accessor("field_52131")
    class_9812 velratro$details();
}
