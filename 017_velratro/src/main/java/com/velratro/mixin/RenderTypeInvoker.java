/*
 * Static invoker for class_1921's method_75940, taking a name and a class_12247. Mixin replaces
 * the body at runtime, so the AssertionError is thrown only if the mixin was not applied.
 */
package com.velratro.mixin;

import net.minecraft.class_12247;
import net.minecraft.class_1921;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_1921.class)
public interface RenderTypeInvoker {
    @Invoker("method_75940")
    static class_1921 velratro$create(String name, class_12247 state) {
        throw new AssertionError();
    }
}
