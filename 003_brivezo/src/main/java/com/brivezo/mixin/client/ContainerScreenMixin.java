/*
 * Connects the vanilla container screen lifecycle to ContainerGuide: init may add a button, each
 * container tick and the screen's removal are forwarded, slot and tooltip drawing call into it
 * after vanilla has drawn, and item tooltips can gain one extra line. Shadowed vanilla fields
 * supply the screen origin, width and hovered slot to those calls. Slot and tooltip drawing each
 * have two injections for different method signatures, both routed to the same ContainerGuide
 * entry point.
 */
package com.brivezo.mixin.client;

import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.VanillaCalls;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hooks ContainerGuide into container screens: its fill button, slot overlays and tooltips. */
@Mixin(net.minecraft.client.gui.screens.inventory.AbstractContainerScreen.class)
public abstract class ContainerScreenMixin extends Screen {

    /**
     * Shadowed vanilla fields, read at each draw so overlays follow the screen's current position
     * and size.
     */
    @Shadow protected int leftPos;
    @Shadow protected int topPos;
    @Shadow @Final protected int imageWidth;
    /**
     * Null when the mouse is over no slot; both tooltip paths pass it on as it is, and the
     * item-tooltip hook checks it first.
     */
    @Shadow protected Slot hoveredSlot;

    /**
     * Present only because the class extends Screen; a mixin's constructor is never run.
     */
    protected ContainerScreenMixin(Component title) {
        super(title);
    }

    /**
     * TAIL so vanilla has finished laying out the screen before ContainerGuide decides on its
     * button.
     */
    @Inject(method = "init", at = @At("TAIL"))
    private void buildprint$contentsInit(CallbackInfo ci) {
        net.minecraft.client.gui.components.Button fill =
                com.brivezo.client.contents.ContainerGuide.onInit((net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) (Object) this);
        // onInit gives null when no button is wanted; only a real button is registered, so it is
        // drawn and receives clicks.
        if (fill != null) {
            addRenderableWidget(fill);
        }
    }

    /**
     * Forwarded once per container tick, after vanilla's own tick logic.
     */
    @Inject(method = "containerTick", at = @At("TAIL"))
    private void buildprint$contentsTick(CallbackInfo ci) {
        com.brivezo.client.contents.ContainerGuide.onTick((net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) (Object) this);
    }

    /**
     * Runs when the screen goes away, after vanilla's own removal handling.
     */
    @Inject(method = "removed", at = @At("TAIL"))
    private void buildprint$contentsRemoved(CallbackInfo ci) {
        com.brivezo.client.contents.ContainerGuide.onRemoved((net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) (Object) this);
    }

    // Drawn once the vanilla slots are in place. Both extractSlots signatures are targeted; whichever
    // exists in the running game applies.
    @Inject(method = "extractSlots(Lnet/minecraft/client/gui/GuiGraphicsExtractor;II)V", at = @At("TAIL"), require = 0)
    private void buildprint$contentsSlots(GuiGraphicsExtractor gg, int mouseX, int mouseY, CallbackInfo ci) {
        buildprint$slots(gg);
    }

    /**
     * Variant whose target signature carries no mouse coordinates.
     */
    @Inject(method = "extractSlots(Lnet/minecraft/client/gui/GuiGraphicsExtractor;)V", at = @At("TAIL"), require = 0)
    private void buildprint$contentsSlots264(GuiGraphicsExtractor gg, CallbackInfo ci) {
        buildprint$slots(gg);
    }

    /**
     * Shared body for both slot hooks; passing the current origin and width lets drawing line up
     * with the container image.
     */
    @Unique
    private void buildprint$slots(GuiGraphicsExtractor gg) {
        com.brivezo.client.contents.ContainerGuide.extractSlots(
                (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) (Object) this,
                ExtractorGfx.of(gg), leftPos, topPos, imageWidth);
    }

    // Tooltip for the hovered slot, which may be empty and so get no vanilla tooltip.
    @Inject(method = "extractTooltip(Lnet/minecraft/client/gui/GuiGraphicsExtractor;II)V", at = @At("TAIL"), require = 0)
    private void buildprint$contentsEmptySlotTooltip(GuiGraphicsExtractor gg, int mouseX, int mouseY, CallbackInfo ci) {
        com.brivezo.client.contents.ContainerGuide.extractTooltip(
                (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) (Object) this,
                ExtractorGfx.of(gg), hoveredSlot, mouseX, mouseY);
    }

    /**
     * With no mouse arguments in this signature, the coordinates are read from the graphics object
     * through VanillaCalls.
     */
    @Inject(method = "extractTooltip(Lnet/minecraft/client/gui/GuiGraphicsExtractor;)V", at = @At("TAIL"), require = 0)
    private void buildprint$contentsEmptySlotTooltip264(GuiGraphicsExtractor gg, CallbackInfo ci) {
        com.brivezo.client.contents.ContainerGuide.extractTooltip(
                (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) (Object) this,
                ExtractorGfx.of(gg), hoveredSlot, VanillaCalls.mouseX(gg), VanillaCalls.mouseY(gg));
    }

    /**
     * RETURN sees the finished vanilla list; cancellable is needed so the return value can be
     * replaced.
     */
    @Inject(method = "getTooltipFromContainerItem", at = @At("RETURN"), cancellable = true)
    private void buildprint$contentsItemTooltip(ItemStack stack,
                                                CallbackInfoReturnable<java.util.List<Component>> cir) {
        // Reference comparison: the note is added only when the stack being described is the very
        // stack in the hovered slot, so tooltips for other stacks stay as vanilla built them.
        if (hoveredSlot != null && hoveredSlot.getItem() == stack) {
            Component note = com.brivezo.client.contents.ContainerGuide.note(
                    (net.minecraft.client.gui.screens.inventory.AbstractContainerScreen<?>) (Object) this, hoveredSlot);
            // No note leaves the vanilla list as the result unchanged.
            if (note == null) {
                return;
            }
            // The line is added to a copy, so the list vanilla returned is never modified.
            java.util.List<Component> lines = new java.util.ArrayList<>(cir.getReturnValue());
            lines.add(note);
            cir.setReturnValue(lines);
        }
    }
}
