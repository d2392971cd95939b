package com.telrario.common.hooks.mixin;

import java.util.Map;

import net.minecraft.client.gui.components.debug.DebugScreenEntries;
import net.minecraft.client.gui.components.debug.DebugScreenEntry;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * The debug-line registry.
 *
 * <p>Reads {@code ENTRIES_BY_ID}, the map the F3 lines are registered in.
 */
@Mixin(DebugScreenEntries.class)
public interface DebugScreenEntriesAccessor {
    @Accessor("ENTRIES_BY_ID")
    public static Map<Identifier, DebugScreenEntry> telrario_hooks$entries() {
        // Mixin replaces this body with a read of the field, so reaching this throw means the
        // accessor never applied.
        throw new AssertionError("mixin did not apply");
    }
}
