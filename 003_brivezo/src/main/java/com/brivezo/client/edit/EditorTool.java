package com.brivezo.client.edit;

import com.telrario.common.ui.Icons;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/**
 * The editor's toolbox: nine tools in two groups.
 *
 * <ul>
 *     <li><b>Order</b> — declaration order IS the slot: {@link #slotNumber()} and
 *         {@link #byNumber(int)} derive from {@link #ordinal()}.</li>
 *     <li><b>Grouping</b> — Place positions what you carry; Make shapes the
 *         selection.</li>
 *     <li><b>Act-on</b> — Make acts on the selection, so {@link #usable} needs a
 *         region for most Make tools.</li>
 * </ul>
 */
public enum EditorTool {
    // ── Place: position what you carry ─────────────────────────────────────
    PLACE("place", Group.PLACE, true, null),
    /**
     * The ordinal is the hotbar slot. Reordering or inserting constants renumbers slots and
     * changes byNumber and cycled.
     */
    MOVE("move", Group.PLACE, true, Icons.MOVE),
    ROTATE("rotate", Group.PLACE, true, Icons.ROTATE),
    AUTO_ALIGN("auto_align", Group.PLACE, true, null),
    /**
     * PASTE and SAVE have no right-click action, so rightHint returns null for them.
     */
    PASTE("paste", Group.PLACE, false, null),
    // ── Make: shape the selection ──────────────────────────────────────────
    SELECT("select", Group.MAKE, true, Icons.SELECT),
    MAGIC("magic", Group.MAKE, true, null),
    RESIZE("resize", Group.MAKE, true, Icons.RESIZE),
    SAVE("save", Group.MAKE, false, Icons.SAVE);

    /** Where a tool sits in the toolbox. */
    public enum Group {
        PLACE, MAKE;

        public Component title() {
            // The key comes from the constant name, for example "buildprint.editor.group.make".
            return Component.translatable("buildprint.editor.group." + name().toLowerCase());
        }
    }

    private final String id;
    private final Group group;
    private final boolean hasRightClick;
    private final Identifier sprite;

    /**
     * With no shared icon, the sprite is "buildprint:editor/<id>", for example
     * "buildprint:editor/place".
     */
    EditorTool(String id, Group group, boolean hasRightClick, Icons.Icon shared) {
        this.id = id;
        this.group = group;
        this.hasRightClick = hasRightClick;
        /* Shared icons come from the Icons table; the rest use the editor
           sprite named after the tool id. */
        this.sprite = shared != null
                ? shared.sprite()
                : Identifier.fromNamespaceAndPath("buildprint", "editor/" + id);
    }

    public String id() { return id; }

    public Group group() { return group; }

    public Identifier sprite() { return sprite; }

    /** The tool's 1-based hotbar slot — slot order IS enum order. */
    public int slotNumber() { return ordinal() + 1; }

    public Component displayName() {
        return Component.translatable("buildprint.editor.tool." + id);
    }

    public Component leftHint() {
        return Component.translatable("buildprint.editor.tool." + id + ".left");
    }

    /** Right-click hint, or {@code null} when the tool has no right-click action. */
    public Component rightHint() {
        return hasRightClick ? Component.translatable("buildprint.editor.tool." + id + ".right") : null;
    }

    /** Make-group tools act on the selection, not on what you carry. */
    public boolean actsOnSelection() {
        return group == Group.MAKE;
    }

    /** Whether the tool has anything to act on: a region for the Make group (except the
     *  always-available Select/Magic), a blueprint to carry for the Place group. */
    public boolean usable(boolean hasRegion, boolean hasBlueprint) {
        if (!actsOnSelection()) return hasBlueprint;
        // Select and Magic create the region, so they stay usable without one.
        return this == SELECT || this == MAGIC || hasRegion;
    }

    /** The tool on hotbar slot {@code n} (1-based), or {@code null} for anything else. */
    public static EditorTool byNumber(int n) {
        EditorTool[] vals = values();
        // Zero, negatives and numbers above nine all give null.
        return n >= 1 && n <= vals.length ? vals[n - 1] : null;
    }

    /** The tool {@code delta} slots along from this one, wrapping at both ends in
     *  enum order. */
    public EditorTool cycled(int delta) {
        EditorTool[] all = values();
        // floorMod wraps negative steps. PLACE.cycled(-1) is SAVE, and SAVE.cycled(1) is PLACE.
        return all[Math.floorMod(ordinal() + delta, all.length)];
    }
}
