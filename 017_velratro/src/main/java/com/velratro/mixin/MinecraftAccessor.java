/*
 * Mixin accessor on class_310. It gives setters for field_1689 and field_1726, a getter and setter
 * pair for the int field_1752, and callable handles for method_1536 and method_1583.
 */
package com.velratro.mixin;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_320;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_310.class)
public interface MinecraftAccessor {

    @Mutable
    @Accessor("field_1689")
    void velratro$setMainRenderTarget(class_276 target);

    @Mutable
    @Accessor("field_1726")
    void velratro$setUser(class_320 user);

    @Accessor("field_1752")
    int velratro$getRightClickDelay();

    @Accessor("field_1752")
    void velratro$setRightClickDelay(int delay);

    @Invoker("method_1536")
    boolean velratro$startAttack();

    @Invoker("method_1583")
    void velratro$startUseItem();
}
