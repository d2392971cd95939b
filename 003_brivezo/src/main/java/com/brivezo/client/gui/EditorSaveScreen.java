package com.brivezo.client.gui;

import com.brivezo.client.NativeFileDialog;
import com.brivezo.client.edit.EditorController;
import com.brivezo.client.edit.EditorMode;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.capture.SaveOptions;
import com.brivezo.schematic.capture.SelectionBlocks;
import com.brivezo.schematic.selection.SelectionSet;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitCheckbox;
import com.telrario.common.ui.settings.KitDialog;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.TextField;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;

/**
 * Save the selection set as a schematic: name, optional description, whether to include mobs, and
 * which blocks to leave out. Quick save writes straight into the library folder; Save as opens a
 * file dialog. Both are gated by {@link PolicyFeature#CREATE_SCHEMATICS} with a tooltip on denial.
 *
 * <p>After a successful save the selection is cleared, but only when the visible selection still has
 * the same boxes as the one written.</p>
 *
 * <p>The block list opens in a side panel when the window is wide enough, otherwise as a full
 * {@code SaveBlocksScreen}.</p>
 */
public class EditorSaveScreen extends KitDialog {
    private final SelectionSet selection;
    private final long blockVolume;
    private EditBox nameBox;
    private EditBox descBox;
    /**
     * "selection" is also the fallback file stem when the typed name leaves nothing usable.
     */
    private String name = "selection";
    private String desc = "";

    private static final int FIELD_H = 18;
    private static final int GAP = 4;
    private static final int CAPTION_H = 11;
    private static final int SECTION_GAP = 8;

    /** Width of the block-choice button; the value text trims into what is left. */
    private static final int CHOOSE_W = 70;

    /** Side-panel geometry; the panel grows with the body, never past the window. */
    private static final int SIDE_W = 200;
    private static final int SIDE_MIN_H = 220;
    private static final int SIDE_GAP = 4;
    private static final int SIDE_PAD = 8;
    private static final int SIDE_TITLE_H = 16;

    /** Scanned once on open; empty without a level. */
    private List<SelectionBlocks.Count> blocks;
    private final Set<Block> leftOut = new HashSet<>();

    /** Built on first use. */
    private List<SaveBlocksList.Row> rows;
    private SaveBlocksList list;
    private boolean sideOpen;
    private int sideX, sideY, sideH;

    private boolean mobs;

    public EditorSaveScreen(SelectionSet selection) {
        // The title carries the box count and total volume of the selection.
        super(Component.translatable("buildprint.save.title")
            .append(" · ").append(size(selection)), null);
        this.selection = selection;
        this.blockVolume = selection.totalVolume();
        ClientLevel level = Minecraft.getInstance().level;
        // The scan runs only when the dialog is constructed; an empty result hides the block row.
        this.blocks = level == null ? List.of() : SelectionBlocks.scan(level, selection);
    }

    private static Component size(SelectionSet selection) {
        return selection.size() == 1
            ? Component.translatable("buildprint.save.info.one", selection.totalVolume())
            : Component.translatable("buildprint.save.info.many", selection.size(), selection.totalVolume());
    }

    /**
     * Without blocks this is 2 * (11 + 18 + 4) - 4 + 8 + 16 = 86; with blocks it is 86 + 24 = 110.
     */
    @Override
    protected int contentHeight(int w) {
        // Block button row joins only when there is something to leave out.
        return 2 * (CAPTION_H + FIELD_H + GAP) - GAP + SECTION_GAP + 16
            + (blocks.isEmpty() ? 0 : SECTION_GAP + 16);
    }

    /**
     * This is y + 33.
     */
    private int descY(int y) {
        return y + CAPTION_H + FIELD_H + GAP;
    }

    /**
     * This is y + 70; the 16-tall checkbox ends at y + 86.
     */
    private int mobsY(int y) {
        return descY(y) + CAPTION_H + FIELD_H + SECTION_GAP;
    }

    /**
     * This is y + 90; the 20-tall button ends at y + 110, matching contentHeight.
     */
    private int blocksY(int y) {
        return mobsY(y) + 16 + GAP;
    }

    /** Side-by-side when the window holds the dialog, the panel and a margin. */
    private boolean sideFits() {
        // For example, a dialog 300 wide needs a window at least 524 wide.
        return width >= boxW + SIDE_GAP + SIDE_W + 20;
    }

    @Override
    protected void init() {
        super.init();
        // Side geometry is computed only while the panel is open.
        if (!sideOpen) return;
        if (!sideFits()) {
            // If the window shrank below the panel's need, the panel closes and the layout
            // rebuilds centred. The repeated init then returns at the sideOpen check.
            sideOpen = false;
            rebuildWidgets();
            return;
        }
        // Dialog left, panel right: shift the body into place rather than patch every layout below.
        int shift = boxX - ((width - boxW - SIDE_GAP - SIDE_W) / 2);
        for (GuiEventListener child : children()) {
            if (child instanceof AbstractWidget widget && !(child instanceof TextField)) {
                widget.setX(widget.getX() - shift);
            }
        }
        boxX -= shift;
        contentX -= shift;
        // The text fields are skipped above and moved here.
        nameBox.setX(contentX);
        descBox.setX(contentX);

        sideX = boxX + boxW + SIDE_GAP;
        // The panel is at least as tall as the dialog and at least 220, but always 20 short of the
        // window height. A window 200 tall gives 180.
        sideH = Math.min(height - 20, Math.max(boxH, SIDE_MIN_H));
        sideY = (height - sideH) / 2;
        // List widgets are added again on every init, because a rebuild discards the previous
        // widgets.
        list().layout(font, look,
            sideX + SIDE_PAD, sideY + SIDE_PAD + SIDE_TITLE_H,
            SIDE_W - 2 * SIDE_PAD, sideH - 2 * SIDE_PAD - SIDE_TITLE_H,
            this::addRenderableWidget);
    }

    private List<SaveBlocksList.Row> rows() {
        if (rows == null) rows = SaveBlocksList.rows(blocks);
        return rows;
    }

    private SaveBlocksList list() {
        // The list is built once and reused, so each rebuild, the side panel and the full-screen
        // list all share one instance.
        if (list == null) list = new SaveBlocksList(rows(), leftOut);
        return list;
    }

    /** "All" when nothing is left out, otherwise the number of left-out rows. */
    private Component blocksValue() {
        // The count is of left-out rows, not of blocks.
        return leftOut.isEmpty()
            ? Component.translatable("buildprint.save.blocks.all")
            : Component.translatable("buildprint.save.blocks.left_out",
                SaveBlocksList.leftOutRows(rows(), leftOut));
    }

    /** The full-screen block list, returning here on close. */
    public SaveBlocksScreen blocksScreen() {
        return new SaveBlocksScreen(this, list());
    }

    private void openBlocks() {
        // A narrow window opens the list full screen instead of toggling the panel.
        if (!sideFits()) {
            Screens.open(blocksScreen());
            return;
        }
        sideOpen = !sideOpen;
        rebuildWidgets();
    }

    @Override
    protected void layoutContent(int x, int y, int w) {
        // layoutContent runs again on every rebuild. The typed text is copied out of the old
        // fields before they are replaced, or it would be lost.
        if (nameBox != null) {
            name = nameBox.getValue();
            desc = descBox.getValue();
        }
        nameBox = field(x, y + CAPTION_H, w, Component.translatable("buildprint.save.name"));
        nameBox.setMaxLength(64);
        nameBox.setValue(name);
        addRenderableWidget(nameBox);
        setInitialFocus(nameBox);

        descBox = field(x, descY(y) + CAPTION_H, w, Component.translatable("buildprint.save.description"));
        descBox.setMaxLength(256);
        descBox.setValue(desc);
        descBox.setHint(Component.translatable("buildprint.save.description_hint"));
        addRenderableWidget(descBox);

        addRenderableWidget(new KitCheckbox(x, mobsY(y), w,
            Component.translatable("buildprint.save.with_mobs"), () -> mobs, on -> mobs = on));

        if (blocks.isEmpty()) return; // nothing to leave out
        // The label and value are drawn in drawContent; the button sits at the right edge.
        addRenderableWidget(new KitButton(look, x + w - CHOOSE_W, blocksY(y), CHOOSE_W, 20,
            Component.translatable("buildprint.save.blocks.choose"), this::openBlocks)
            .chosen(() -> sideOpen).toggle());
    }

    @Override
    protected void drawContent(Gfx ctx, int x, int y, int w, int mouseX, int mouseY) {
        ctx.text(font, Component.translatable("buildprint.save.name"), x, y, cDim(), shadow());
        ctx.text(font, Component.translatable("buildprint.save.description_optional"), x, descY(y), cDim(), shadow());
        if (!blocks.isEmpty()) {
            int y0 = blocksY(y) + 6;
            Component label = Component.translatable("buildprint.save.blocks");
            ctx.text(font, label, x, y0, cDim(), shadow());
            int vx = x + font.width(label) + 6;
            String value = Text.trim(font, blocksValue().getString(), w - CHOOSE_W - (vx - x) - 4);
            // The warning colour signals that some blocks will be left out.
            ctx.text(font, value, vx, y0, leftOut.isEmpty() ? cText() : cWarn(), shadow());
        }

        if (!sideOpen) return;
        KitFrame.panel(ctx, look, sideX, sideY, SIDE_W, sideH);
        ctx.text(font, Component.translatable("buildprint.save.blocks").copy().withStyle(ChatFormatting.BOLD),
            sideX + SIDE_PAD, sideY + SIDE_PAD, cStrong(), shadow());
        list().draw(ctx, mouseX, mouseY);
    }

    @Override
    public void extractRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        // This runs before drawing, so unfocused fields always render their text from the start.
        FieldStart.show(nameBox, descBox);
        super.extractRenderState(ctx, mouseX, mouseY, delta);
    }

    /** Current options, read at action time. */
    public SaveOptions options() {
        return new SaveOptions(mobs, leftOut);
    }

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // While the panel is open, it gets mouse events before the dialog.
        if (sideOpen && list().mouseClicked(click)) return true;
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseReleased(Click event) {
        if (sideOpen && list().mouseReleased()) return true;
        return super.mouseReleased(event);
    }

    @Override
    public boolean mouseDragged(Click event, double dx, double dy) {
        if (sideOpen && list().mouseDragged(event.y())) return true;
        return super.mouseDragged(event, dx, dy);
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double horizontal, double vertical) {
        if (sideOpen && list().mouseScrolled(mx, my, vertical)) return true;
        return super.mouseScrolled(mx, my, horizontal, vertical);
    }

    @Override
    protected List<KitButton> buttons() {
        // Policy is read when the buttons are built, so a change takes effect on the next rebuild.
        boolean allowed = PolicyRules.allows(PolicyFeature.CREATE_SCHEMATICS);
        Tooltip blocked = allowed ? null
            : Tooltip.create(Component.translatable("buildprint.policy.blocked", PolicyFeature.CREATE_SCHEMATICS.displayName()));
        KitButton as = button(Component.translatable("buildprint.save.as"), this::saveAs);
        KitButton quick = button(Component.translatable("buildprint.save.quick"), this::quickExport);
        for (KitButton b : List.of(as, quick)) {
            b.active = allowed;
            if (blocked != null) b.setTooltip(blocked);
        }
        // The quick-save tip is set only when allowed, so it never replaces the denial tooltip.
        if (blocked == null) quick.setTooltip(Tooltip.create(Component.translatable("buildprint.save.quick.tip")));
        return List.of(button(CommonComponents.GUI_CANCEL, this::onClose), as, quick);
    }

    private String fileName() {
        // The name always gets the .litematic extension.
        String stem = SchematicLibrary.safeFileStem(nameBox.getValue());
        return (stem.isEmpty() ? "selection" : stem) + ".litematic";
    }

    private String description() {
        // The description is trimmed and may be empty.
        return descBox.getValue().trim();
    }

    private void quickExport() {
        SchematicLibrary.ensureRootExists();
        Path target = SchematicLibrary.rootDir().resolve(fileName());
        // Snapshot before the write starts: the save may finish after the dialog closes and must
        // compare against what was actually written.
        SelectionSet saving = SchematicLoader.copy(selection);
        SchematicLoader.saveSelection(selection, target, description(), options(), saved -> clearSaved(saved, saving));
        // The dialog closes right away; the save reports back later through the callback.
        onClose();
    }

    /** Release the selection once it is on disk — but only the set that was written. */
    private static void clearSaved(Optional<Path> saved, SelectionSet saving) {
        // The selection is cleared only for a successful save whose boxes still match the visible
        // selection.
        if (saved.isPresent() && EditorMode.selection().sameBoxes(saving)) EditorController.clearSelection();
    }

    private void saveAs() {
        // Same reasoning as quickExport: the save-done callback must see the set this dialog wrote,
        // not whatever the visible selection has become by then.
        SelectionSet saving = SchematicLoader.copy(selection);
        // Description and options are read now, while the dialog is open. The file-dialog callback
        // runs after the dialog has closed.
        String description = description();
        SaveOptions options = options();
        NativeFileDialog.saveSchematic(SchematicLibrary.rootDir(), fileName(),
            path -> SchematicLoader.saveSelection(saving, path, description, options,
                saved -> clearSaved(saved, saving)));
        onClose();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
