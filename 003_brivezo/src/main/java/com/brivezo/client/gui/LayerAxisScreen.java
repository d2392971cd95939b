/*
 * Dialog with one button for each slice axis, listed in the order Y, X, Z, with the current axis
 * highlighted. Picking an axis stores it on the loaded schematic, turns slicing on, runs the
 * optional callback and closes the dialog. Cancel closes without changing anything.
 */
package com.brivezo.client.gui;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SliceAxis;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitDialog;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;

public class LayerAxisScreen extends KitDialog {

    private static final int ROW = 24;
    /**
     * Sets the order of the buttons from top to bottom.
     */
    private static final SliceAxis[] ORDER = {SliceAxis.Y, SliceAxis.X, SliceAxis.Z};

    private final LoadedSchematic build;
    private final Runnable after;

    public LayerAxisScreen(Screen parent, LoadedSchematic build, Runnable after) {
        super(Component.translatable("buildprint.layers.axis.title"), parent);
        this.build = build;
        this.after = after;
    }

    @Override
    protected int dialogWidth() {
        return 240;
    }

    @Override
    protected List<Component> body() {
        return List.of(Component.translatable("buildprint.layers.axis.body"));
    }

    @Override
    protected int contentHeight(int w) {
        // Three 20-pixel buttons on 24-pixel rows: 3 × 24 − 4 = 68, with no gap after the last
        // row.
        return ORDER.length * ROW - 4;
    }

    @Override
    protected void layoutContent(int x, int y, int w) {
        for (SliceAxis axis : ORDER) {
            addRenderableWidget(new KitButton(look, x, y, w, 20,
                    Component.translatable("buildprint.layers.axis." + axis.name().toLowerCase(Locale.ROOT)),
                    () -> pick(axis))
                    .chosen(() -> build.sliceAxis() == axis)); // highlights the current axis
            y += ROW;
        }
    }

    private void pick(SliceAxis axis) {
        build.setSliceAxis(axis);
        // Choosing an axis also turns slicing on, even if it was off before.
        build.setSliceEnabled(true);
        // The callback may be null; it runs before the dialog closes.
        if (after != null) {
            after.run();
        }
        onClose();
    }

    @Override
    protected List<KitButton> buttons() {
        return List.of(button(CommonComponents.GUI_CANCEL, this::onClose));
    }

    public static void open(Screen parent, LoadedSchematic build, Runnable after) {
        Screens.open(new LayerAxisScreen(parent, build, after));
    }
}
