// Stand-in for the game's button drawn as a sprite icon.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class SpriteIconButton extends Button {
    protected final Identifier sprite;
    protected final int spriteWidth, spriteHeight;

    SpriteIconButton(int width, int height, Component message, Identifier sprite, int spriteWidth, int spriteHeight, OnPress onPress) {
        super(0, 0, width, height, message, onPress, DEFAULT_NARRATION);
        this.sprite = sprite;
        this.spriteWidth = spriteWidth;
        this.spriteHeight = spriteHeight;
    }

    public static Builder builder(Component message, OnPress onPress, boolean iconOnly) { return new Builder(message, onPress, iconOnly); }

    @Override
    protected void extractWidgetRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.blitSprite(RenderPipelines.GUI_TEXTURED, sprite, getX() + (width - spriteWidth) / 2, getY() + (height - spriteHeight) / 2, spriteWidth, spriteHeight);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private final boolean iconOnly;
        private int width = 150, height = 20;
        private Identifier sprite;
        private int spriteWidth, spriteHeight;

        public Builder(Component message, OnPress onPress, boolean iconOnly) {
            this.message = message;
            this.onPress = onPress;
            this.iconOnly = iconOnly;
        }

        public Builder width(int width) { this.width = width; return this; }

        public Builder size(int width, int height) { this.width = width; this.height = height; return this; }

        public Builder sprite(Identifier sprite, int w, int h) { this.sprite = sprite; spriteWidth = w; spriteHeight = h; return this; }

        /**
         * The iconOnly flag is ignored: the button always draws only the centered sprite, never
         * its message, whereas the game builds a text-and-icon button when the flag is false.
         */
        public SpriteIconButton build() { return new SpriteIconButton(width, height, message, sprite, spriteWidth, spriteHeight, onPress); }
    }
}
