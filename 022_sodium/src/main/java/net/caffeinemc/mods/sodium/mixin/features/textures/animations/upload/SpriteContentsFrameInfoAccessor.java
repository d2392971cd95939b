/*
 * Gives read access to the two int components comp_3445 and comp_3446 of class_7764.class_5791,
 * each target inferred from its getter name.
 */
package net.caffeinemc.mods.sodium.mixin.features.textures.animations.upload;

import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7764.class_5791.class)
public interface SpriteContentsFrameInfoAccessor {
    @Accessor
    int getComp_3445();

    @Accessor
    int getComp_3446();
}
