package com.telrario.common.ui.settings;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxButton;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Input;
import com.telrario.common.ui.Text;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.narration.NarratedElementType;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Util;

/// A card showing a code in large bold text under its caption. Pressing it
/// copies the code to the clipboard and the caption reads as copied for two
/// seconds. A missing code shows as an ellipsis and cannot be copied.
public class CodeCard extends GfxButton {
    public static final int HEIGHT = 42;
    /// How long the copied acknowledgment shows before the caption returns.
    private static final long COPIED_MS = 2000L;

    private final Component caption;
    private final Supplier<String> code;
    /**
     * Starting one full window in the past keeps the first frames from showing the copied caption.
     */
    private long copiedAt = -COPIED_MS;

    public CodeCard(int x, int y, int w, Component caption,
                    Supplier<String> code,
                    Component copyTip) {
        super(x, y, w, HEIGHT, caption);
        this.caption = caption;
        this.code = code;
        if (copyTip != null) this.setTooltip(Tooltip.create(copyTip));
    }

    /// Whether the last copy is still inside its acknowledgment time.
    private boolean copied() { return Util.getMillis() - copiedAt < COPIED_MS; }

    @Override
    public void onPress(Input click) {
        // The code is read once so the null check and the clipboard see the same value.
        String shown = code.get();
        // nothing to copy yet
        if (shown == null) return;
        Minecraft.getInstance().keyboardHandler.setClipboard(shown);
        // A press within the window restarts the full two seconds.
        copiedAt = Util.getMillis();
    }

    @Override
    protected void extractContents(Gfx ctx, int mouseX, int mouseY, float partialTick) {
        Font font = Minecraft.getInstance().font;
        Look look = KitFrame.look();
        String shown = code.get();
        // hover highlight only where a press would copy something
        boolean hot = active && shown != null && isHoveredOrFocused();
        int left = getX();
        int top = getY();
        int w = width;
        int h = height;
        KitFrame.groupCard(ctx, look, left, top, w, h);
        if (hot) ctx.fill(left + 1, top + 1, left + w - 1, top + h - 1, KitStyle.hover());
        boolean shadow = KitFrame.shadow(look);
        boolean copied = this.copied();
        String head = copied
                ? Component.translatable("telrario_common.code.copied").getString()
                : caption.getString();
        // The caption keeps 36 px clear: the 8 px left inset plus the icon and its 8 px right
        // inset.
        ctx.text(font, Text.trim(font, head, w - 36), left + 8, top + 6,
                copied ? KitStyle.good() : KitFrame.dim(look), shadow);
        Icons.Icon icon = copied ? Icons.CHECK : Icons.COPY;
        icon.draw(ctx, left + w - 8 - icon.w(), top + (h - icon.h()) / 2);
        Component big = Component.literal(shown != null ? shown : "…").withStyle(ChatFormatting.BOLD);
        // double size when it fits beside the icon, otherwise one and a half
        float scale = font.width(big) * 2 <= w - 16 - 24 ? 2.0F : 1.5F;
        ctx.pose().pushMatrix();
        // Translating before scaling keeps the code's top-left corner at the inset while its
        // glyphs grow.
        ctx.pose().translate(left + 8, top + 18);
        ctx.pose().scale(scale, scale);
        ctx.text(font, big.getVisualOrderText(), 0, 0,
                shown != null ? KitFrame.value(look) : KitFrame.dim(look), shadow);
        // Popping restores the pose so later drawing is not scaled.
        ctx.pose().popMatrix();
    }

    /// Narrates the caption and the current code.
    protected void updateWidgetNarration(NarrationElementOutput out) {
        String c = code.get();
        // A missing code narrates as the caption followed by a bare colon.
        out.add(NarratedElementType.TITLE,
                Component.empty().append(caption).append(": ")
                        .append(c != null ? c : ""));
    }
}
