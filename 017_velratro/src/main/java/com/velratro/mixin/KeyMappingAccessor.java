/*
 * Accessor that reads the bound key stored in class_304.field_1655.
 */
package com.velratro.mixin;

import net.minecraft.class_304;
import net.minecraft.class_3675;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Доступ к привязанной клавише ванильного KeyMapping.
 */
@Mixin(class_304.class)
public interface KeyMappingAccessor {

    @Accessor("field_1655")
    class_3675.class_306 velratro$getKey();
}
