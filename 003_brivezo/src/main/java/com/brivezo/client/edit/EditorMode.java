package com.brivezo.client.edit;

import com.brivezo.schematic.selection.DimensionSelections;
import com.brivezo.schematic.selection.SelectionHistory;
import com.brivezo.schematic.selection.SelectionSet;
import com.telrario.common.freecam.FreecamController;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;

/**
 * Client-side editor state: the mode flag, a per-dimension {@link SelectionSet} with its
 * {@link SelectionHistory}, and the editor's {@link FreecamController}.
 *
 * <p>Selections are kept per dimension (see {@link DimensionSelections}).</p>
 */
public final class EditorMode {
    /**
     * Volatile, so a change made on one thread is seen by the next isActive call on any other.
     */
    private static volatile boolean active = false;
    private static final DimensionSelections SELECTIONS = new DimensionSelections();

    /** The editor's freecam, as last set through {@link #setFreecam}. */
    private static FreecamController freecam;

    private EditorMode() {}

    public static boolean isActive() {
        return active;
    }

    static void setActive(boolean value) {
        active = value;
    }

    // Shortcuts for the dimension the client level is currently in.

    /** The current dimension's selection. */
    public static SelectionSet selection() {
        // The dimension is resolved on each call, so a set kept by a caller stays tied to the
        // dimension it came from.
        return here().set();
    }

    public static SelectionHistory history() {
        return here().history();
    }

    private static DimensionSelections.Slot here() {
        ClientLevel level = Minecraft.getInstance().level;
        // With no level loaded, the slot is looked up under a null dimension key.
        return SELECTIONS.in(level != null ? level.dimension() : null);
    }

    /**
     * Drops the selection state of every dimension.
     */
    public static void forgetSelections() {
        // Histories go along with the sets.
        SELECTIONS.clear();
    }

    /** The editor's camera controller, possibly null. */
    public static FreecamController freecam() {
        return freecam;
    }

    static void setFreecam(FreecamController controller) {
        freecam = controller;
    }
}
