/*
 * Draws a square button with an empty label, then paints its icon centered on top, fetching the
 * icon string from the supplier on every frame.
 */
package com.telrario.common.ui.icons;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.Look;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/** Icon-only screen button. */
public class IconButton extends KitButton {
    private final Supplier<String> icon;
    private final int rgb;

    public IconButton(Look look, int x, int y, int size, Supplier<String> icon, int rgb, Runnable onPress) {
        super(look, x, y, size, size, Component.empty(), onPress);
        this.icon = icon;
        this.rgb = rgb;
    }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
        super.extractContents(ctx, mouseX, mouseY, delta);
        // Icon side is the button's smaller side minus 4, kept within 8 to 16: a 20px button gives
        // 16, a 10px one gives 8.
        int s = Math.max(8, Math.min(16, Math.min(getWidth(), getHeight()) - 4));
        // A disabled button draws its icon at half opacity.
        IconDraw.draw(ctx, icon.get(), rgb, getX() + (getWidth() - s) / 2, getY() + (getHeight() - s) / 2, s,
                active ? 0xFF000000 : 0x80000000);
    }
}
