package com.brivezo.client.gui;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.persistence.PlacementPersistence;
import com.brivezo.sync.SyncManager;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;

/**
 * The leave/remove dialog for a shared build.
 *
 * {@link Mode#REMOVE} offers hiding the build, leaving its session and, where
 * allowed, removing it for everyone, which warns first and needs a second
 * press. {@link Mode#STOP_SHARING} only removes the build for everyone, warned
 * up front, in one press.
 */
public class SyncRemoveScreen extends KitDialog {

    /** Which of the two dialogs this is — see the class doc. */
    public enum Mode { REMOVE, STOP_SHARING }

    private final LoadedSchematic build;
    private final Mode mode;
    /** Whether the warning shows and the next "for everyone" press acts; set from the start for STOP_SHARING. */
    private boolean armed;

    public SyncRemoveScreen(Screen parent, LoadedSchematic build, Mode mode) {
        super(Component.translatable(mode == Mode.STOP_SHARING
                ? "buildprint.sync.remove.title_stop" : "buildprint.sync.remove.title", build.displayName()), parent);
        this.build = build;
        this.mode = mode;
        // STOP_SHARING starts armed, so its warning shows at once and one press removes.
        this.armed = mode == Mode.STOP_SHARING;
    }

    /** The session owning the build, or null if the build is gone or no longer shared. */
    private SyncManager.Connection session() {
        // A build that SchematicManager no longer holds counts as gone, whatever the sessions
        // still list.
        return SchematicManager.get(build.id()) == null ? null : SyncManager.sessionOwning(build);
    }

    @Override protected int dialogWidth() { return 380; }

    @Override protected void init() {
        // A sync change that ends the session closes the dialog: the subject is gone.
        SyncManager.setChangeListener(this::rebuildWidgets);
        // The listener is set before this check, so an early close still leaves removed() to
        // restore the parent's listener; widgets are never built for a missing session.
        if (session() == null) { onClose(); return; }
        super.init();
    }

    @Override protected List<Component> body() {
        SyncManager.Connection c = session();
        if (c == null) return List.of();
        List<Component> out = new ArrayList<>();
        if (mode == Mode.REMOVE)
            out.add(Component.translatable("buildprint.sync.remove.body", c.label()));
        if (armed && SyncManager.canRemoveForEveryone(build)) {
            // Members other than this client, clamped at zero: 3 members give 2, an empty list
            // gives 0.
            int others = Math.max(0, c.members.size() - 1);
            String text = Component.translatable(mode == Mode.STOP_SHARING
                    ? "buildprint.sync.remove.warn_stop" : "buildprint.sync.remove.warn",
                    build.displayName(), c.label(), others).getString();
            // The session-ending note is added only when this build is the last one and the
            // session can also be ended.
            if (SyncManager.isLastBuild(build) && c.canEnd())
                text += " " + Component.translatable("buildprint.sync.remove.warn_last").getString();
            // The cast selects the UnaryOperator overload of withStyle.
            out.add(Component.literal(text).withStyle((UnaryOperator<Style>) s -> s.withColor(cWarn())));
        }
        return out;
    }

    @Override protected List<KitButton> buttons() {
        SyncManager.Connection c = session();
        List<KitButton> out = new ArrayList<>();
        out.add(button(CommonComponents.GUI_CANCEL, this::onClose));
        if (c == null) return out;
        if (mode == Mode.REMOVE) {
            KitButton hide = button(Component.translatable("buildprint.sync.remove.hide"), () -> {
                build.setVisible(false);
                PlacementPersistence.saveCurrent();
                onClose();
            }).icon(Icons.EYE_CLOSED_BUTTON);
            hide.setTooltip(Tooltip.create(Component.translatable("buildprint.sync.remove.hide.tip")));
            // Hiding is offered only while the build is currently shown by the user.
            hide.active = build.isShownByUser();
            out.add(hide);
            KitButton leave = button(Component.translatable("buildprint.sync.remove.leave"), () -> {
                // Uses the session found when the buttons were built. Any later sync change
                // rebuilds the buttons first.
                SyncManager.leave(c.code);
                onClose();
            }).icon(Icons.REMOVE_BUTTON);
            leave.setTooltip(Tooltip.create(Component.translatable("buildprint.sync.remove.leave.tip")));
            out.add(leave);
        }
        if (SyncManager.canRemoveForEveryone(build)) {
            String label = mode == Mode.STOP_SHARING ? "buildprint.sync.remove.stop_confirm"
                    : armed ? "buildprint.sync.remove.everyone_confirm" : "buildprint.sync.remove.everyone";
            out.add(button(Component.translatable(label), () -> {
                // In REMOVE mode the first press only arms. The rebuild brings in the warning and
                // the confirm label, and the second press acts.
                if (!armed) { armed = true; rebuildWidgets(); return; }
                // The flag tells the manager whether this came from the stop-sharing dialog.
                SyncManager.removeForEveryone(build, mode == Mode.STOP_SHARING);
                onClose();
            }).icon(Icons.TRASH_BUTTON));
        }
        return out;
    }

    @Override public void removed() {
        super.removed();
        // This dialog extends KitDialog, not SyncPanelScreen, so it restores the parent's listener
        // itself.
        SyncManager.setChangeListener(parent instanceof BuildprintScreen bp ? bp::refresh : null);
    }
}
