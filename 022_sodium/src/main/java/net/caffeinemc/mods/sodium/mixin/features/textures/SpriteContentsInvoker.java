/*
 * Lets other code call class_7764's method_45811 directly through a Mixin-generated invoker,
 * passing frame coordinates, unpack skip offsets and an array of class_1011 images.
 */
package net.caffeinemc.mods.sodium.mixin.features.textures;

import net.minecraft.class_1011;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(class_7764.class)
public interface SpriteContentsInvoker {
    @Invoker
    void invokeMethod_45811(int frameX, int frameY, int unpackSkipPixels, int unpackSkipRows, class_1011[] output);
}
