package com.brivezo.mixin.client;

import com.brivezo.client.gui.ChosenTab;

import net.minecraft.client.gui.components.TabButton;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/** Blanks the selected vanilla tab while one of our screens is open. */
@Mixin(TabButton.class)
public class ChosenTabMixin {
    @ModifyArg(method = "extractWidgetRenderState", at = @At(value = "INVOKE",
            target = "Lnet/minecraft/client/gui/GuiGraphicsExtractor;blitSprite(Lcom/mojang/blaze3d/pipeline/RenderPipeline;Lnet/minecraft/resources/Identifier;IIII)V"), index = 1)
    private Identifier buildprint$sprite(Identifier sprite) {
        return ChosenTab.sprite((TabButton) (Object) this, sprite);
    }
}
