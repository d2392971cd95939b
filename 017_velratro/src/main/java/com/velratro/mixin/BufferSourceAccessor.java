package com.velratro.mixin;

import java.util.SequencedMap;

import net.minecraft.class_1921;
import net.minecraft.class_4597;
import net.minecraft.class_9799;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the buffer source's fixed buffers, keyed by render type. */
@Mixin(class_4597.class_4598.class)
public interface BufferSourceAccessor {

    /**
     * The map is sequenced, so iteration follows its stored order of render types.
     */
    @Accessor("field_20953")
    SequencedMap<class_1921, class_9799> velratro$fixed();
}
