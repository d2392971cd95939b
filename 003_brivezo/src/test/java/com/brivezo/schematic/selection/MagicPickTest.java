/*
 * Checks the region-growing pick over a small world given as a lookup lambda. It covers the
 * same-kind mode, which follows only touching blocks of the start block's kind, and the build
 * mode, which must leave out the grass layer beneath.
 */
package com.brivezo.schematic.selection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.brivezo.schematic.model.BlockStateRef;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

class MagicPickTest {

    /** BC-J42: a same-block pick floods only the touching blocks of that kind; a build pick leaves the ground out. */
    @Test
    void BC_J42_magicPick() {
        Map<MagicSelect.Pos, BlockStateRef> blocks = new HashMap<>();
        // A grass floor at y 63 spanning x -4..8 and z -4..4.
        for (int x = -4; x <= 8; x++) for (int z = -4; z <= 4; z++) blocks.put(new MagicSelect.Pos(x, 63, z), BlockStateRef.parse("minecraft:grass_block"));
        // Three planks in a row at x 0..2 on the floor, glass above x 0, and a lone plank at x 5
        // that is separated by air at x 3 and 4.
        for (int x = 0; x < 3; x++) blocks.put(new MagicSelect.Pos(x, 64, 0), BlockStateRef.parse("minecraft:oak_planks"));
        blocks.put(new MagicSelect.Pos(0, 65, 0), BlockStateRef.parse("minecraft:glass"));
        blocks.put(new MagicSelect.Pos(5, 64, 0), BlockStateRef.parse("minecraft:oak_planks"));
        // Heights outside 40..90 read as null; any position not in the map reads as air.
        MagicSelect.Cells world = (x, y, z) -> y < 40 || y > 90 ? null : blocks.getOrDefault(new MagicSelect.Pos(x, y, z), BlockStateRef.AIR);

        Set<MagicSelect.Pos> same = MagicPick.pick(world, 0, 64, 0, MagicPick.Mode.SAME, 1, 1);
        // Only the three joined planks: the plank at x 5 is the same kind but does not touch them.
        assertEquals(Set.of(new MagicSelect.Pos(0, 64, 0), new MagicSelect.Pos(1, 64, 0), new MagicSelect.Pos(2, 64, 0)), same);
        Set<MagicSelect.Pos> build = MagicPick.pick(world, 1, 64, 0, MagicPick.Mode.BUILD, 1, 1);
        // Starting at x 1: the three planks plus the glass make 4, with the floor and the lone
        // plank left out.
        assertEquals(4, build.size(), build.toString());
    }
}
