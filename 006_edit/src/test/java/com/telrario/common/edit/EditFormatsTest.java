/*
 * Checks the text and binary forms blocks are sent in. These are state strings for commands, a
 * gzipped schematic that places cells relative to their minimum corner, and the bundled
 * per-protocol block lists that map a foreign server's state numbers onto this client's states.
 * Each test compares against literal expected values.
 */
package com.telrario.common.edit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** The text and file forms the command and WorldEdit backends (TR-J29, TR-J30) send blocks in. */
class EditFormatsTest {
    @Test
    void TR_J29_stateStringsAreWhatSetblockTakes() {
        assertEquals("minecraft:crafting_table", StateStrings.of(Blocks.CRAFTING_TABLE.defaultBlockState()));
        // Only facing is set, so the other gate properties keep their defaults; the check looks at
        // the prefix, the facing pair and the closing bracket, not the property order.
        String gate = StateStrings.of(Blocks.OAK_FENCE_GATE.defaultBlockState().setValue(BlockStateProperties.HORIZONTAL_FACING, Direction.EAST));
        org.junit.jupiter.api.Assertions.assertTrue(gate.startsWith("minecraft:oak_fence_gate[") && gate.contains("facing=east") && gate.endsWith("]"), gate);
    }

    @Test
    void TR_J30_spongeSchematicHoldsTheCellsAtTheirCorner() throws Exception {
        // Cells spanning x 10..12, y 64..65 and z -5 give a 3×2×1 box with Offset at the minimum
        // corner (10, 64, -5); 4556 comes back as DataVersion.
        byte[] file = SpongeSchem.write(List.of(
                new SpongeSchem.Cell(10, 64, -5, "minecraft:stone"),
                new SpongeSchem.Cell(12, 65, -5, "minecraft:oak_slab[type=top]")), 4556);
        // The file is gzip-compressed NBT whose root holds a Schematic compound.
        CompoundTag s = NbtIo.readCompressed(new ByteArrayInputStream(file), NbtAccounter.unlimitedHeap()).getCompoundOrEmpty("Schematic");
        assertEquals(3, s.getIntOr("Version", 0));
        assertEquals(4556, s.getIntOr("DataVersion", 0));
        assertEquals(3, (int) s.getShortOr("Width", (short) 0));
        assertEquals(2, (int) s.getShortOr("Height", (short) 0));
        assertEquals(1, (int) s.getShortOr("Length", (short) 0));
        assertArrayEquals(new int[] {10, 64, -5}, s.getIntArray("Offset").orElseThrow());
        // Palette ids follow the order cells were given, starting at 1; Data uses 0 for cells no
        // given cell covers.
        CompoundTag palette = s.getCompoundOrEmpty("Blocks").getCompoundOrEmpty("Palette");
        assertEquals(1, palette.getIntOr("minecraft:stone", -1));
        assertEquals(2, palette.getIntOr("minecraft:oak_slab[type=top]", -1));
        // x + z*W + y*W*L: stone at index 0, the slab at 2 + 1*3 = 5, the rest air.
        assertArrayEquals(new byte[] {1, 0, 0, 0, 0, 2}, s.getCompoundOrEmpty("Blocks").getByteArray("Data").orElseThrow());
    }

    /** The bundled block lists the Axiom backend numbers a foreign server's states by (TR-J28): the last property varies fastest. */
    @Test
    void blockListsExpandInTheServersOrderAndMapMissingStatesToMinusOne() {
        // Comment and blank lines yield nothing, and a bare name is kept as is. A line with
        // properties expands to every combination, the last varying fastest, and a name without a
        // namespace gains minecraft:.
        List<String> server = BlockLists.expand(List.of("# a comment", "lever face=floor,wall powered=true,false", "", "mod:gizmo"));
        assertEquals(List.of("minecraft:lever[face=floor,powered=true]", "minecraft:lever[face=floor,powered=false]",
                "minecraft:lever[face=wall,powered=true]", "minecraft:lever[face=wall,powered=false]", "mod:gizmo"), server);
        assertEquals("minecraft:lever[face=wall,powered=true]", BlockLists.canonical("minecraft:lever[powered=true,face=wall]"));
        // Only the floor/powered lever is in the client map, so entry 0 maps to 7 and the other
        // four to -1.
        assertArrayEquals(new int[] {7, -1, -1, -1, -1}, BlockLists.serverToClient(server, java.util.Map.of("minecraft:lever[face=floor,powered=true]", 7)));
    }

    /** TR-R5: a server of protocol 774 numbers stone 1 and a floor lever facing north, unpowered, 6571; both map onto this client's states. */
    @Test
    void TR_R5_bundledListNumbersAForeignServersStates() {
        ServerBlocks blocks = BlockLists.forProtocol(774);
        assertEquals(774, blocks.protocol);
        assertEquals(Blocks.STONE.defaultBlockState(), blocks.byId(1));
        assertEquals(6571, blocks.getId(Blocks.LEVER.defaultBlockState().setValue(net.minecraft.world.level.block.LeverBlock.FACE,
                net.minecraft.world.level.block.state.properties.AttachFace.FLOOR)));
        // This client's own protocol has no bundled list, so forProtocol gives null for it.
        assertEquals(null, BlockLists.forProtocol(net.minecraft.SharedConstants.getProtocolVersion()));
    }
}
