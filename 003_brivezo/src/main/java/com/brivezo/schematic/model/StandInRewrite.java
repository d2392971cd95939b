package com.brivezo.schematic.model;

import com.telrario.common.compat.Nbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;

public final class StandInRewrite {
    private StandInRewrite() {}

    public static long apply(Schematic sch, Predicate<String> installed,
                             BiPredicate<String, String> inAllowlist) {
        // Memo of rewrites per distinct state, shared by the block entity and section passes.
        Map<BlockStateRef, BlockStateRef> memo = new HashMap<>();
        Function<BlockStateRef, BlockStateRef> swap =
                r -> memo.computeIfAbsent(r, k -> rewrite(k, installed, inAllowlist));

        for (ListIterator<BlockEntityData> it = sch.blockEntities().listIterator(); it.hasNext();) {
            BlockEntityData be = it.next();
            BlockStateRef orig = sch.blocks().get(be.x(), be.y(), be.z());
            // Block entities whose block is not rewritten keep their tag.
            if (orig == null || swap.apply(orig).equals(orig)) continue;
            String intended = VanillaStandIns.blockEntityOf(swap.apply(orig).id());
            if (intended == null) { it.remove(); continue; }
            it.set(new BlockEntityData(be.x(), be.y(), be.z(),
                    toVanillaTag(be.nbt(), intended)));
        }

        for (ListIterator<EntityData> it = sch.entities().listIterator(); it.hasNext();) {
            EntityData e = it.next();
            // Entity ids are mapped without the installed check that block states go through.
            String vanilla = VanillaStandIns.entityOf(Nbt.getStringOr(e.nbt(), "id", ""));
            if (vanilla == null) continue;
            it.set(new EntityData(e.x(), e.y(), e.z(), e.yaw(), e.pitch(),
                    toVanillaTag(e.nbt(), vanilla)));
        }

        long[] changed = {0};
        List<int[]> keys = new ArrayList<>();
        List<PalettedSection> packed = new ArrayList<>();
        sch.blocks().forEachSection((sx, sy, sz, sec) -> {
            List<BlockStateRef> palette = sec.paletteView();
            List<BlockStateRef> swapped = null;
            // Only palette entries change; the packed indices are reused as they are, so every
            // cell keeps its palette slot.
            for (int i = 0; i < palette.size(); i++) {
                BlockStateRef orig = palette.get(i);
                BlockStateRef out = swap.apply(orig);
                if (out.equals(orig)) continue;
                // The palette is copied only on the first change, so untouched sections are
                // neither copied nor replaced.
                if (swapped == null) swapped = new ArrayList<>(palette);
                swapped.set(i, out);
            }
            if (swapped == null) return;
            PalettedSection out = PalettedSection.fromRaw(swapped, sec.bitsPerEntry(), sec.packedData());
            // Counts come from the original section, so n is the number of cells holding each
            // replaced state; e.g. 40 cells of lootr:chest add 40 to the total and to that id's
            // entry.
            sec.forEachState((s, n) -> {
                if (swap.apply(s).equals(s)) return;
                changed[0] += n;
                sch.standInsBuilt.merge(s.id(), (long) n, Long::sum);
            });
            keys.add(new int[]{sx, sy, sz});
            packed.add(out);
        });
        // sections are replaced after iteration so the section map is not modified while walking it
        for (int k = 0; k < keys.size(); k++)
            sch.blocks().putSection(keys.get(k)[0], keys.get(k)[1], keys.get(k)[2], packed.get(k));
        return changed[0];
    }

    static BlockStateRef rewrite(BlockStateRef ref, Predicate<String> installed,
                                 BiPredicate<String, String> inAllowlist) {
        String vanilla = VanillaStandIns.of(ref.id());
        if (vanilla == null) return ref;
        if (!VanillaStandIns.always(ref.id())
                && installed.test(VanillaStandIns.namespace(ref.id()))) return ref;
        Map<String, String> out = new TreeMap<>();
        ref.properties().forEach((k, v) -> {
            if (VanillaStandIns.keepsProperty(ref.id(), k)
                    && inAllowlist.test(vanilla, k)) out.put(k, v);
        });
        return new BlockStateRef(vanilla, out.isEmpty() ? Map.of() : out);
    }

    /**
     * Works on a copy and drops keys starting with Lootr; the id is written into Id only when the
     * tag already has Id and no id.
     */
    private static CompoundTag toVanillaTag(CompoundTag tag, String vanilla) {
        CompoundTag out = tag.copy();
        // Keys are copied into a list first, so removing from the tag does not disturb the loop.
        for (String k : List.copyOf(Nbt.keySet(out))) if (VanillaStandIns.modOwnKey(k)) out.remove(k);
        if (out.contains("Id") && !out.contains("id")) out.putString("Id", vanilla);
        else out.putString("id", vanilla);
        return out;
    }
}
