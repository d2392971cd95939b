package com.brivezo.schematic;

import com.telrario.common.compat.McVersion;
import com.telrario.common.compat.Nbt;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;

/**
 * Converts a decorated pot's stored sherds for 26.3 and later.
 *
 * <p>The two shapes hold the same information; only the container differs:
 * <pre>
 *   older     List ["minecraft:diamond", "minecraft:brick", ...]
 *   26.3      Compound { back, left, right, front: "minecraft:diamond" }
 * </pre>
 * Same order, same brick-means-plain rule -- so the conversion is a relabelling
 * of positions, not a translation of ids.
 */
public final class PotSherds {

    /** Face order of the list entries. */
    private static final String[] SIDES = {"back", "left", "right", "front"};

    /** A plain face; never written as a side entry. */
    private static final String BRICK = "minecraft:brick";

    private PotSherds() {
    }

    /**
     * The sherds in the shape this version reads: a list is converted to named sides on
     * 26.3 and later, anything else is passed through.
     */
    public static Tag forThisVersion(Tag sherds) {
        // Before 26.3, and for a tag that is already a compound, the input passes through as is.
        return McVersion.IS_26_3_PLUS && sherds instanceof ListTag list ? bySide(list) : sherds;
    }

    /**
     * The pot compound with its sherds in the shape this version reads. Returns the same
     * compound when nothing changes, otherwise an updated copy.
     */
    public static CompoundTag upgrade(CompoundTag nbt) {
        Tag sherds = nbt.get("sherds");
        if (sherds == null) return nbt;
        Tag fixed = forThisVersion(sherds);
        // forThisVersion returns its argument itself when no conversion applies, so this identity
        // check tells whether a copy is needed.
        if (fixed == sherds) return nbt;

        // Working on a copy leaves the caller's compound untouched.
        CompoundTag upgraded = nbt.copy();
        upgraded.put("sherds", fixed);
        return upgraded;
    }

    /**
     * Converts a per-face list into the named-side compound.
     *
     * <p>Brick and empty faces are dropped, not copied.
     */
    static CompoundTag bySide(ListTag list) {
        CompoundTag result = new CompoundTag();
        // Only the first four entries map to sides. Extra entries are ignored, and a shorter list
        // leaves the remaining sides absent.
        for (int i = 0; i < SIDES.length && i < list.size(); i++) {
            String itemId = Nbt.getStringOr(list, i, "");
            if (itemId.isEmpty() || itemId.equals(BRICK)) continue;
            result.putString(SIDES[i], itemId);
        }
        return result;
    }
}
