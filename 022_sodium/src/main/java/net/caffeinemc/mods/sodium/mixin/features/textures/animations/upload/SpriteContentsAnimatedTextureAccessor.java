/*
 * Exposes the frame list field_28472 and the int field_28473 of class_7764.class_5790 through
 * generated accessors, whose targets Mixin infers from the getter names.
 */
package net.caffeinemc.mods.sodium.mixin.features.textures.animations.upload;

import java.util.List;

import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(class_7764.class_5790.class)
public interface SpriteContentsAnimatedTextureAccessor {
    @Accessor
    List<class_7764.class_5791> getField_28472();

    @Accessor
    int getField_28473();
}
