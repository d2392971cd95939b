/*
 * Runs the paste dialog for one loaded build, laying out its widgets from the current PasteService
 * state and config. init computes the panel geometry and records a signature of that state in
 * builtFor. Each button calls into PasteService or toggles a config flag, then rebuilds the
 * widgets so labels and active flags follow. tick rebuilds whenever the signature no longer
 * matches builtFor, which covers changes made outside the screen such as a paste finishing. The
 * render pass reuses the geometry from init to draw the heading and the clipped info text above
 * the buttons.
 */
package com.brivezo.client.gui;

import com.brivezo.client.paste.PasteService;
import com.brivezo.client.render.FocusView;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicManager;
import com.telrario.common.edit.EditBackend;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.settings.KitButton;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Paste dialog for a loaded build: picks the placing method and options,
 * runs the paste or container fill, and offers undo while it still applies.
 */
public class PasteScreen extends PanelScreen {
    /**
     * Upper bound on the panel width; narrower windows get width minus 32 instead.
     */
    private static final int PANEL_W = 300;

    private final LoadedSchematic build;
    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    /** Where the info lines start. */
    private int textY;
    /** State the layout is built against, so it can tell when to rebuild. */
    private String builtFor = "";

    public PasteScreen(Screen parent, LoadedSchematic build) {
        super(Component.translatable("buildprint.paste.title"), parent);
        this.build = build;
    }

    protected void init() {
        // If the build is no longer registered under its id, the screen returns to its parent and
        // no widgets are built.
        if (SchematicManager.get(build.id()) == null) {
            onClose();
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        BuildprintConfig cfg = ConfigManager.get();
        // Recorded before the widgets are made, so tick compares against exactly the state these
        // buttons show.
        builtFor = signature(mc);

        // With a window 250 wide, panelW is 218, the inner width w is 194 and each half button is
        // 95.
        panelW = Math.min(PANEL_W, width - 32);
        int w = panelW - 24;
        // Top padding, heading line, gap, info text and spacing, then three 24-pixel button rows,
        // the 20-pixel Done button and bottom padding; the result is then clamped to fit the
        // window.
        panelH = 12 + font.lineHeight + 7 + infoHeight(mc, w) + 8 + 24 + 24 + 24 + 20 + 12;
        panelH = Math.min(panelH, height - 20);
        panelX = (width - panelW) / 2;
        panelY = Math.max(10, (height - panelH) / 2);
        // Info text starts below the heading line.
        textY = panelY + 12 + font.lineHeight + 7;

        int bx = panelX + 12;
        int half = (w - 4) / 2;
        // Counted up from the bottom: with panelY 10 and panelH 200, Done sits at 178 and the
        // three rows at 106, 130 and 154.
        int by = panelY + panelH - 12 - 20 - 24 - 24 - 24;
        boolean busy = PasteService.busy();

        // Which backend places it.
        KitButton method = addRenderableWidget(btn(methodLabel(mc), b -> {
            PasteService.cycleMethod(mc);
            rebuildWidgets();
        })
                .tooltip(Tooltip.create(Component.translatable("buildprint.paste.method.tip")))
                .bounds(bx, by, w, 20)
                .build());
        // The method can only be cycled when idle and when there are at least two backends to
        // cycle through.
        method.active = !busy && PasteService.availableBackends(mc).size() > 1;
        by += 24;

        // Air either replaces what is there or is skipped.
        KitButton air = addRenderableWidget(btn(Component.translatable("buildprint.paste.air",
                        Component.translatable(cfg.pasteAir ? "buildprint.paste.air.place"
                                : "buildprint.paste.air.skip")), b -> {
            // The flag is saved at once and the widgets rebuilt, so the label shows the new value.
            cfg.pasteAir = !cfg.pasteAir;
            ConfigManager.save();
            rebuildWidgets();
        })
                .tooltip(Tooltip.create(Component.translatable(cfg.pasteReplace
                        ? "buildprint.paste.air.tip" : "buildprint.paste.air.tip_keep")))
                .bounds(bx, by, half, 20)
                .build());
        // Only meaningful while existing blocks are replaced.
        air.active = cfg.pasteReplace && !busy;

        // Whether existing blocks are replaced or kept.
        KitButton replace = addRenderableWidget(btn(Component.translatable("buildprint.paste.existing",
                        Component.translatable(cfg.pasteReplace ? "buildprint.paste.existing.replace"
                                : "buildprint.paste.existing.keep")), b -> {
            cfg.pasteReplace = !cfg.pasteReplace;
            ConfigManager.save();
            rebuildWidgets();
        })
                .tooltip(Tooltip.create(Component.translatable("buildprint.paste.existing.tip")))
                .bounds(bx + w - half, by, half, 20)
                .build());
        replace.active = !busy;
        by += 24;

        // While busy this is forced to NONE, so no undo button or icon is built during a running
        // operation.
        PasteService.UndoKind undoable = busy ? PasteService.UndoKind.NONE : PasteService.undoFor(build);
        Component undoRefusal = PasteService.undoRefusal(mc);
        // A full undo button takes an action's place only while its result is still in place;
        // otherwise a small revert icon rides along with the action.
        boolean inPlace = PasteService.undoStillInPlace(build);
        // Width given up by an action button to fit the revert icon, which starts 20 pixels before
        // the half's right edge; with half 95 the button ends at bx+73 and the icon starts at
        // bx+75.
        final int REV = 22;

        // The paste actions double as the undo: same spot, same size, so the
        // only thing that changes is which buttons are drawn.
        if (busy) {
            // Cancel takes the left action slot for as long as an operation runs.
            KitButton cancel = addRenderableWidget(btn(Component.translatable("buildprint.paste.cancel"), b -> {
                PasteService.cancel();
                rebuildWidgets();
            })
                    .tooltip(Tooltip.create(Component.translatable("buildprint.paste.cancel.tip")))
                    .bounds(bx, by, half, 20)
                    .build());
            // A running undo can't be cancelled.
            cancel.active = !PasteService.runningIsUndo();
        } else if (undoable == PasteService.UndoKind.PASTE && inPlace) {
            // The paste result is still in place, so a full-width undo replaces the paste button.
            addRenderableWidget(undoButton("buildprint.paste.undo_paste", undoRefusal, bx, by, half));
        } else {
            // A paste undo that is no longer in place is still offered, as the small icon beside
            // the paste button.
            boolean icon = undoable == PasteService.UndoKind.PASTE;
            Component refusal = PasteService.refusal(mc, build);
            KitButton paste = addRenderableWidget(btn(Component.translatable("buildprint.paste.action"), b -> {
                PasteService.paste(build);
                rebuildWidgets();
            })
                    .tooltip(Tooltip.create(refusal != null ? refusal
                            : Component.translatable("buildprint.paste.action.tip")))
                    .bounds(bx, by, icon ? half - REV : half, 20)
                    .build());
            // The tooltip shows the refusal reason, so a disabled button still explains why.
            paste.active = refusal == null;
            if (icon) addRenderableWidget(revertIcon(bx + half - 20, by, undoRefusal));
        }
        // The fill slot is decided separately; while busy, undoable is NONE, so the fill button is
        // built and its state rests only on containersRefusal.
        if (undoable == PasteService.UndoKind.FILL && inPlace) {
            addRenderableWidget(undoButton("buildprint.paste.undo_fill", undoRefusal, bx + w - half, by, half));
        } else {
            boolean icon = undoable == PasteService.UndoKind.FILL;
            Component fillRefusal = PasteService.containersRefusal(mc, build);
            KitButton fill = addRenderableWidget(btn(Component.translatable("buildprint.paste.fill_containers"), b -> {
                PasteService.fillContainers(build);
                rebuildWidgets();
            })
                    .tooltip(Tooltip.create(fillRefusal != null ? fillRefusal
                            : Component.translatable("buildprint.paste.fill_containers.tip")))
                    .bounds(bx + w - half, by, icon ? half - REV : half, 20)
                    .build());
            fill.active = fillRefusal == null;
            if (icon) addRenderableWidget(revertIcon(bx + w - 20, by, undoRefusal));
        }

        addRenderableWidget(btn(Component.translatable("gui.done"), b -> onClose())
                .bounds(bx, panelY + panelH - 12 - 20, w, 20)
                .build());
    }

    /** The undo that replaces a paste button while it has something to undo. */
    private KitButton undoButton(String key, Component refusal, int x, int y, int ww) {
        // Undoes whatever PasteService holds as the last undoable action, then rebuilds, because
        // the slot goes back to its action button.
        KitButton b = btn(Component.translatable(key), btn -> {
            PasteService.undo();
            rebuildWidgets();
        })
                .tooltip(Tooltip.create(refusal != null ? refusal
                        : Component.translatable("buildprint.paste.undo.tip", PasteService.undoName())))
                .bounds(x, y, ww, 20)
                .build();
        // Disabled whenever an undo refusal exists; the tooltip then shows that reason in place of
        // the undo name.
        b.active = refusal == null;
        return b;
    }

    /** The undo that rides along with a paste or fill button — same rules, small enough to coexist. */
    private Button revertIcon(int x, int y, Component refusal) {
        // Same label, enablement and action as undoButton, only in the compact button form.
        return RevertButton.create(x, y,
                refusal != null ? refusal
                        : Component.translatable("buildprint.paste.undo.tip", PasteService.undoName()),
                refusal == null, b -> {
                    PasteService.undo();
                    rebuildWidgets();
                });
    }

    /** Everything the buttons reflect; the widgets are rebuilt when it changes. */
    private String signature(Minecraft mc) {
        // Each value the buttons depend on, joined with "|" separators; any difference makes tick
        // rebuild the widgets.
        return PasteService.busy() + "|" + PasteService.undoFor(build) + "|"
                + PasteService.undoStillInPlace(build) + "|" + PasteService.undoName() + "|"
                + PasteService.lastResult() + "|" + (mc.player != null && mc.player.isCreative())
                + "|" + backendId(mc);
    }

    private static String backendId(Minecraft mc) {
        EditBackend b = PasteService.backend(mc);
        // An empty id stands for no backend.
        return b == null ? "" : b.id();
    }

    private String what() {
        String focus = FocusView.label(build);
        // The focus suffix is only added to slice descriptions; whole-build text has its own focus
        // variant.
        String materials = focus == null ? "" : " " + tr("buildprint.paste.what.focus", focus);
        if (!build.sliceEnabled()) {
            return focus == null
                    ? tr("buildprint.paste.what.all")
                    : tr("buildprint.paste.what.focus_all", focus);
        }
        // Slice bounds are zero-based and shown one-based, so lo 0 and hi 0 read as layer 1, and
        // lo 2 and hi 4 as layers 3 to 5.
        int lo = build.visibleSliceLo() + 1;
        int hi = build.visibleSliceHi() + 1;
        String axis = build.sliceAxis().name();
        String layers = lo == hi
                ? tr("buildprint.paste.what.layer", lo, build.sliceExtent(), axis)
                : tr("buildprint.paste.what.layers", lo, hi, build.sliceExtent(), axis);
        return layers + materials;
    }

    /** The method button's label: the chosen backend, or the automatic one. */
    private static Component methodLabel(Minecraft mc) {
        // An explicitly chosen backend is shown plainly; otherwise the automatic pick is labelled
        // as such, or none when there is none.
        EditBackend chosen = PasteService.chosenBackend(mc);
        if (chosen != null) {
            return Component.translatable("buildprint.paste.method", shortName(chosen));
        }
        EditBackend auto = PasteService.autoBackend(mc);
        return Component.translatable("buildprint.paste.method",
                auto == null ? Component.translatable("buildprint.paste.method.none")
                        : Component.translatable("buildprint.paste.method.auto", shortName(auto)));
    }

    /** What a backend is called on a button, without the long description. */
    private static Component shortName(EditBackend b) {
        // The short label key is built from the backend id.
        return Component.translatable("buildprint.paste.method." + b.id() + ".short");
    }

    private String note(Minecraft mc) {
        EditBackend b = PasteService.backend(mc);
        Component n = b == null ? null : b.note(mc);
        // Empty when there is no backend or it has no note, so callers can just test isEmpty.
        return n == null ? "" : n.getString();
    }

    private String status(Minecraft mc) {
        if (PasteService.busy()) {
            // Progress is clamped at zero before scaling: 0.426 shows as 43, a negative value as
            // 0.
            int pct = Math.round(Math.max(0f, PasteService.progress()) * 100f);
            return tr(PasteService.runningIsUndo() ? "buildprint.paste.status.undoing"
                    : PasteService.runningIsContents() ? "buildprint.paste.status.filling"
                            : "buildprint.paste.status.pasting", pct);
        }
        // When idle, a refusal takes precedence over the last result.
        Component refusal = PasteService.refusal(mc, build);
        if (refusal != null) return refusal.getString();
        Component last = PasteService.lastResult();
        return last == null ? "" : last.getString();
    }

    /** Height of the wrapped info block, so the buttons below it can be placed. */
    private int infoHeight(Minecraft mc, int w) {
        // With a null context wrap only measures; starting at y 0, the returned y is the height,
        // and the note continues from it.
        int h = wrap(null, what(), 0, 0, w, 0);
        String note = note(mc);
        if (!note.isEmpty()) h = wrap(null, note, 0, h, w, 0);
        // Room for two status lines.
        return h + 6 + 2 * (font.lineHeight + 1);
    }

    @Override
    public void extractRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        Minecraft mc = Minecraft.getInstance();
        // The panel is drawn before the widgets so they sit on top of it.
        panel(ctx, panelX, panelY, panelW, panelH);
        super.extractRenderState(ctx, mouseX, mouseY, delta);

        int bx = panelX + 12;
        int w = panelW - 24;
        heading(ctx, tr("buildprint.paste.heading", SchematicLibrary.displayName(build.displayName())),
                bx, panelY + 12, w);

        // The text area is clipped above the buttons.
        int buttonsTop = panelY + panelH - 12 - 20 - 24 - 24 - 24;
        // Clipping stops at 2 pixels above the first button row, so a long description can't run
        // into the buttons.
        ctx.enableScissor(panelX, textY, panelX + panelW, buttonsTop - 2);
        int y = textY;
        y = wrap(ctx, what(), bx, y, w, cText());
        String note = note(mc);
        if (!note.isEmpty()) y = wrap(ctx, note, bx, y, w, cWarn());
        y += 6;
        String status = status(mc);
        if (!status.isEmpty()) {
            // Only a refusal while idle is drawn in the warning colour; progress and last results
            // use the dim colour.
            boolean problem = !PasteService.busy() && PasteService.refusal(mc, build) != null;
            wrap(ctx, status, bx, y, w, problem ? cWarn() : cDim());
        }
        ctx.disableScissor();
    }

    @Override
    public void tick() {
        super.tick();
        // Rebuild when the state the buttons reflect has changed.
        if (!signature(Minecraft.getInstance()).equals(builtFor)) rebuildWidgets();
    }

}
