/*
 * Draws one option of a segmented choice row, shaded as chosen when its supplier says so. A press
 * selects it only if it is not already chosen, and narration adds a chosen cue.
 */
package com.telrario.common.ui;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class SegmentButton extends GfxPlainButton {
    private final BooleanSupplier chosen;
    private Component sub;
    private Icons.Icon icon;

    /**
     * The press callback checks chosen first, so clicking the selected segment never runs onChoose
     * again.
     */
    public SegmentButton(int x, int y, int w, int h, Component label,
                         BooleanSupplier chosen, Runnable onChoose) {
        super(x, y, w, h, label,
                b -> { if (!chosen.getAsBoolean()) onChoose.run(); }, DEFAULT_NARRATION);
        this.chosen = chosen;
    }

    public SegmentButton sub(Component sub) {
        this.sub = sub;
        return this;
    }

    /**
     * With an icon set, the label text is drawn empty and the icon is centred in its place,
     * although narration still uses the label.
     */
    public SegmentButton icon(Icons.Icon icon) {
        this.icon = icon;
        return this;
    }

    @Override
    protected void extractContents(Gfx g, int mouseX, int mouseY, float partialTick) {
        Draw.segment(g, Minecraft.getInstance().font,
                icon != null ? "" : getMessage().getString(),
                sub == null ? null : sub.getString(), getX(), getY(), width, height,
                chosen.getAsBoolean(), active && isHoveredOrFocused(), this.active);
        if (icon != null) {
            icon.drawCentred(g, getX() + width / 2, getY() + height / 2);
        }
    }

    @Override
    protected MutableComponent createNarrationMessage() {
        var msg = super.createNarrationMessage();
        return chosen.getAsBoolean()
                ? msg.append(", ").append(Component.translatable("telrario_common.narration.chosen"))
                : msg;
    }
}
