/*
 * Holds one saved placement as plain public fields, keeping enums as their names and swaps as raw
 * maps. It turns them back into typed values when asked. The slice axis and rotation fall back to
 * Y and NONE when the stored name is null or unknown. toPlacement builds the runtime Placement
 * from the origin, rotation and mirror.
 */
package com.brivezo.schematic.persistence;

import com.brivezo.schematic.BuildRecord;
import com.brivezo.schematic.MaterialFocus;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.ShowFilter;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.swap.BlockSwaps;
import com.brivezo.schematic.swap.KeptCells;
import com.telrario.common.world.WorldFingerprint;
import com.telrario.common.world.WorldSign;

import java.util.List;
import java.util.Map;

public class PlacementEntry {
    /** {@link #mirror} values. */
    public static final String MIRROR_NONE = "NONE";

    public static final String MIRROR_LEFT_RIGHT = "LEFT_RIGHT";

    public static final String MIRROR_FRONT_BACK = "FRONT_BACK";

    public String file = "";
    public String name = "";
    public String dimension;
    public int originX, originY, originZ;
    public String rotation = Placement.Rotation.NONE.name();
    /** Mirror direction; absent or {@code NONE} leaves the build unflipped. */
    public String mirror = MIRROR_NONE;
    public boolean visible = true;
    public String showFilter = ShowFilter.ALL.name();
    public int showCustom = 0;
    public boolean sliceEnabled = false;
    public String sliceAxis = SliceAxis.Y.name();
    public int sliceLevel = 0;
    public int sliceThickness = 1;
    /** Whether {@code focusIds} are the only materials or the excluded ones; ignored when they are empty. */
    public boolean focusOnly;
    public List<String> focusIds;
    public Map<String, String> blockSwaps;
    public Map<String, String> keptCells;
    public String owner;
    public String blueprint;
    public boolean ignoreAir;

    public WorldFingerprint worldFingerprint;

    public WorldSign worldSign;

    public boolean worldSignConfirmed;

    public BuildRecord record;

    /** The stored swaps. */
    public BlockSwaps blockSwapsOrEmpty() {
        return BlockSwaps.of(blockSwaps);
    }

    /** The stored kept cells. */
    public KeptCells keptCellsOrEmpty() {
        return KeptCells.fromSaved(keptCells);
    }

    public ShowFilter showFilterOrDefault() {
        return ShowFilter.parse(showFilter);
    }

    public MaterialFocus materialFocusOrAll() {
        // Null or empty focusIds mean no focus, whatever focusOnly says. For example, focusIds
        // ["x"] with focusOnly false gives except(["x"]).
        if (focusIds == null || focusIds.isEmpty()) return MaterialFocus.ALL;
        return focusOnly ? MaterialFocus.only(focusIds) : MaterialFocus.except(focusIds);
    }

    public SliceAxis sliceAxisOrDefault() {
        // A null or unrecognised axis name gives Y instead of failing the load with an exception.
        try { return sliceAxis == null ? SliceAxis.Y : SliceAxis.valueOf(sliceAxis); }
        catch (IllegalArgumentException e) { return SliceAxis.Y; }
    }

    public Placement toPlacement() {
        Placement p = new Placement(originX, originY, originZ);
        p.rotation = parseRotation(rotation);
        // Any mirror string other than null or NONE flips the build, including values that match
        // none of the three constants.
        p.flipped = mirror != null && !MIRROR_NONE.equals(mirror);
        // FRONT_BACK and LEFT_RIGHT both set flipped. FRONT_BACK also passes the parsed rotation
        // through turned(2), while LEFT_RIGHT keeps it as parsed.
        if (MIRROR_FRONT_BACK.equals(mirror)) {
            p.rotation = p.rotation.turned(2);
        }
        return p;
    }

    private static Placement.Rotation parseRotation(String s) {
        // A null or unrecognised rotation name gives NONE, so a bad stored value still yields a
        // placement.
        try { return s == null ? Placement.Rotation.NONE : Placement.Rotation.valueOf(s); }
        catch (IllegalArgumentException e) { return Placement.Rotation.NONE; }
    }
}
