/*
 * Declares class_5944 as a mixin target but adds no members or injections to it.
 */
package net.caffeinemc.mods.sodium.mixin.features.shader.uniform;

import net.minecraft.class_5944;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_5944.class)
public class ShaderInstanceMixin {
}
