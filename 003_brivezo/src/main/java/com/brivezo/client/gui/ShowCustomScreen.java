/*
 * Lets the player choose which kinds a build's custom show displays, by editing a draft. Each kind
 * gets a checkbox that reads the draft and replaces it through with(). Apply is enabled only while
 * the draft is not empty. Apply hands the draft to the build, runs the optional callback and
 * closes. Cancel closes without touching the build.
 */
package com.brivezo.client.gui;

import com.brivezo.schematic.ShowKinds;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitCheckbox;
import com.telrario.common.ui.settings.KitDialog;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lets the player pick which kinds a build's custom show displays.
 */
public class ShowCustomScreen extends KitDialog {

    /** One row in the list of what to show. */
    private static final int ROW = 20;

    private final com.brivezo.schematic.LoadedSchematic build;
    private final Runnable after;
    /** What the boxes say at the moment, agreed to only when Apply is pressed. */
    private ShowKinds draft;
    private KitButton apply;

    public ShowCustomScreen(Screen parent, com.brivezo.schematic.LoadedSchematic build, Runnable after) {
        super(Component.translatable("buildprint.show.custom.title"), parent);
        this.build = build;
        this.after = after;
        ShowKinds start = build.customKinds();
        // The draft starts from the build's saved custom kinds, or from its current show kinds
        // when none are saved.
        this.draft = start != null ? start : build.showKinds();
    }

    @Override
    protected int dialogWidth() {
        return 240;
    }

    @Override
    protected java.util.List<Component> body() {
        return java.util.List.of(Component.translatable("buildprint.show.custom.body"));
    }

    @Override
    protected int contentHeight(int w) {
        // Each checkbox takes ROW, less the 4-pixel gap after the last one: with five kinds this
        // is 5 * 20 - 4 = 96.
        return ShowKinds.Kind.values().length * ROW - 4;
    }

    @Override
    protected void layoutContent(int x, int y, int w) {
        for (ShowKinds.Kind k : ShowKinds.Kind.values()) {
            // The label key comes from the kind's name lowercased with Locale.ROOT, so the key is
            // the same in every locale.
            addRenderableWidget(new KitCheckbox(x, y, w,
                    Component.translatable("buildprint.show.custom." + k.name().toLowerCase(java.util.Locale.ROOT)),
                    () -> draft.has(k), on -> {
                        draft = draft.with(k, on);
                        // apply may not exist yet when a box changes, so the button is only
                        // updated once it has been built.
                        if (apply != null) apply.active = !draft.isEmpty();
                    }));
            y += ROW;
        }
    }

    @Override
    protected java.util.List<KitButton> buttons() {
        // Only this button passes the draft to the build; after runs before the dialog closes.
        apply = button(Component.translatable("buildprint.show.custom.apply"), () -> {
            build.setCustomKinds(draft);
            if (after != null) after.run();
            onClose();
        });
        // Sets the starting state, so a draft that begins empty cannot be applied until a box is
        // ticked.
        apply.active = !draft.isEmpty();
        return java.util.List.of(button(net.minecraft.network.chat.CommonComponents.GUI_CANCEL, this::onClose), apply);
    }

    /** Opens the dialog over the given screen. */
    public static void open(Screen parent, com.brivezo.schematic.LoadedSchematic build, Runnable after) {
        com.telrario.common.ui.Screens.open(new ShowCustomScreen(parent, build, after));
    }
}
