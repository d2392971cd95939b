package com.telrario.common.hooks.mixin;

import com.telrario.common.hooks.DebugScreenLines;

import java.util.Map;

import net.minecraft.client.gui.components.debug.DebugScreenEntryList;
import net.minecraft.client.gui.components.debug.DebugScreenEntryStatus;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The F3 screen's per-instance entry statuses.
 *
 * <p>{@code resetStatuses(...)} wipes them, so we re-add our default lines after it runs.
 */
@Mixin(DebugScreenEntryList.class)
public abstract class DebugScreenEntryListMixin implements DebugScreenLines.Statuses {
    @Shadow
    @Final
    private Map<Identifier, DebugScreenEntryStatus> allStatuses;

    @Shadow
    public abstract void rebuildCurrentList();

    /**
     * TAIL: the defaults go in after the reset has replaced the statuses. At HEAD, the reset would
     * wipe them again.
     */
    @Inject(method = "resetStatuses", at = @At("TAIL"))
    private void telrario_hooks$defaults(Map<Identifier, DebugScreenEntryStatus> newEntries, CallbackInfo ci) {
        DebugScreenLines.addDefaults(allStatuses);
    }

    /** Adds our default lines and rebuilds the current list. */
    @Override
    public void telrario_hooks$addDefaults() {
        DebugScreenLines.addDefaults(allStatuses);
        // Adding only changes the status map. The rebuild makes the current list show the new
        // lines.
        rebuildCurrentList();
    }
}
