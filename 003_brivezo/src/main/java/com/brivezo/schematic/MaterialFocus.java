package com.brivezo.schematic;

import com.brivezo.schematic.model.VanillaStandIns;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A material filter for the preview: 'only these' or 'all but these'. It hides blocks
 * rather than erasing them. Keyed on stand-ins.
 */
public record MaterialFocus(boolean only, Set<String> ids) {

    /**
     * 'all but' with an empty set draws every material; isAll tests for exactly this shape.
     */
    public static final MaterialFocus ALL = new MaterialFocus(false, Set.of());

    /** Build a focus from ids, canonicalising each id to its stand-in. */
    public MaterialFocus {
        // Set.copyOf makes the record's set immutable and drops the insertion order, so describe
        // sorts before listing.
        ids = ids == null ? Set.of() : Set.copyOf(materials(ids));
    }

    public static MaterialFocus only(Collection<String> ids) {
        // An empty or null list gives ALL rather than an 'only' with nothing in it, which would
        // hide every block.
        return ids == null || ids.isEmpty() ? ALL : new MaterialFocus(true, materials(ids));
    }

    public static MaterialFocus except(Collection<String> ids) {
        return ids == null || ids.isEmpty() ? ALL : new MaterialFocus(false, materials(ids));
    }

    /** Nothing is hidden - the unfiltered preview. */
    public boolean isAll() {
        return !only && ids.isEmpty();
    }

    /** Human summary: "all", "all but stone", or "only dirt +2 more". */
    public String describe() {
        if (isAll()) {
            return "all";
        }
        // With five ids sorting as a, b, c, d, e this gives "a, b, c +2 more"; three or fewer ids
        // list every name with no suffix.
        List<String> shortNames = ids.stream().sorted().toList();
        String listed = String.join(", ", shortNames.subList(0, Math.min(3, shortNames.size())))
                + (shortNames.size() > 3 ? " +" + (shortNames.size() - 3) + " more" : "");
        return (only ? "only " : "all but ") + listed;
    }

    /** True if a block of this material is drawn: 'only' shows the listed set, 'all but'
     *  hides it. The material is canonicalised to its stand-in before the lookup. */
    public boolean shows(String blockId) {
        if (isAll()) {
            return true;
        }
        boolean listed = ids.contains(material(blockId));
        // Worked cases: 'only' with the material listed gives true == true, so it is drawn. 'all
        // but' with it listed gives false == true, so it is hidden. An unlisted material is drawn
        // only in 'all but' mode.
        return only == listed; // inclusion == shown
    }

    /** True if every listed material is still drawn. */
    public boolean showsAll(Collection<String> blockIds) {
        for (String id : blockIds) {
            if (!shows(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Flip a group of materials on or off: hides them if all are currently drawn, shows
     * them otherwise. A result that would hide every material of the build keeps this
     * focus; one that hides none of them settles to {@link #ALL}.
     *
     * @param build the ids present in the schematic. Empty = unknown, and the whole-build
     *              checks are skipped.
     */
    public MaterialFocus toggle(Collection<String> group, Collection<String> build) {
        Set<String> groupMaterials = materials(group);
        if (groupMaterials.isEmpty()) {
            return this;
        }
        Set<String> next = new LinkedHashSet<>(ids);
        boolean hide = showsAll(groupMaterials); // currently drawn -> click hides the group
        // hide and only agree in two cases, hiding in 'only' mode and showing in 'all but' mode,
        // and both mean taking the group out of the list.
        if (only == hide) {
            next.removeAll(groupMaterials); // hides in 'only' mode, shows again in 'all but' mode
        } else {
            next.addAll(groupMaterials);    // shows in 'only' mode, hides in 'all but' mode
        }
        return computeSettled(only, next, materials(build));
    }

    /**
     * Show only this material. If that is already the only thing showing, goes back to
     * everything.
     */
    public MaterialFocus solo(Collection<String> group) {
        Set<String> groupMaterials = materials(group);
        if (groupMaterials.isEmpty()) {
            return this;
        }
        // Set equality ignores order, so the same materials picked in any order toggle back to
        // ALL.
        if (only && ids.equals(groupMaterials)) {
            return ALL;
        }
        return new MaterialFocus(true, groupMaterials);
    }

    /** How many of the materials in {@code build} this focus still draws. */
    public int shownCount(Collection<String> build) {
        int count = 0;
        for (String id : materials(build)) {
            if (shows(id)) {
                count++;
            }
        }
        return count;
    }

    /** The materials of {@code build} this focus still draws, in the order given. */
    public List<String> shown(Collection<String> build) {
        List<String> result = new ArrayList<>();
        for (String id : materials(build)) {
            if (shows(id)) {
                result.add(id);
            }
        }
        return result;
    }

    /**
     * Turns a computed id set into the next focus, refusing results that hide everything
     * (keeps this focus) and settling results that hide nothing to {@link #ALL}.
     */
    private MaterialFocus computeSettled(boolean only, Set<String> next, Set<String> build) {
        if (next.isEmpty()) {
            // an empty 'all but' hides nothing; an empty 'only' would hide everything
            return only ? this : ALL;
        }
        MaterialFocus candidate = new MaterialFocus(only, next);

        if (build.isEmpty()) {
            return candidate;
        }
        int shown = candidate.shownCount(build);
        if (shown == 0) {
            return this; // every material would be hidden
        }
        if (shown == build.size()) {
            return ALL; // nothing is hidden
        }
        return candidate;
    }

    private static Set<String> materials(Collection<String> ids) {
        Set<String> result = new LinkedHashSet<>();
        if (ids != null) {
            for (String id : ids) {
                if (id != null && !id.isEmpty()) {
                    result.add(material(id));
                }
            }
        }
        return result;
    }

    /** A block id reduced to the vanilla block that stands in for it. Ids without a
     *  stand-in pass through. */
    private static String material(String id) {
        String standIn = VanillaStandIns.of(id);
        return standIn != null ? standIn : id;
    }
}
