/*
 * Tests the file readers behind SchematicFormatRegistry: Litematica files written by
 * LitematicaFormat, Sponge .schem versions 2 and 3, vanilla structure .nbt, MCEdit .schematic and
 * Axiom blueprints. Most inputs are built as NBT in memory, written gzip-compressed to the
 * temporary folder by gz(), and read back through SchematicFormatRegistry.read, which picks a
 * reader by the file's content. SchematicSniffer.extensionOf is checked to report the detected
 * kind. size() and ints() build header tags shared by several formats, and start() runs
 * BuildprintTestAccess.init() once before the tests.
 */
package com.brivezo.schematic.format;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.schematic.format.litematica.LitematicaFormat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchematicFormatsTest {
    @TempDir
    Path dir;

    @BeforeAll
    static void start() {
        BuildprintTestAccess.init();
    }

    /**
     * Two properties let the round trips check that block properties survive, not just the block
     * id.
     */
    private static final BlockStateRef STAIRS = BlockStateRef.parse("minecraft:oak_stairs[facing=east,half=top]");

    /** BC-J7 then BC-J6: a .litematic written by the mod reads back with its blocks, block entity, entity and metadata. */
    @Test
    void BC_J6_J7_litematicRoundTrip() throws IOException {
        // Width 3, height 2, length 17; the stairs go at (2,1,16), the last index on each axis.
        Schematic s = new Schematic(3, 2, 17);
        s.name = "Hut";
        s.author = "Dev";
        s.blocks().set(0, 0, 0, BlockStateRef.parse("minecraft:stone"));
        s.blocks().set(2, 1, 16, STAIRS);
        CompoundTag chest = new CompoundTag();
        chest.putString("id", "minecraft:chest");
        s.blockEntities().add(new BlockEntityData(0, 0, 0, chest));
        CompoundTag pig = new CompoundTag();
        pig.putString("id", "minecraft:pig");
        // Position comes first, then two angles; reading checks x and the yaw of 90.
        s.entities().add(new EntityData(1.5, 1, 2.5, 90f, 10f, pig));
        Path file = dir.resolve("hut.litematic");
        try (OutputStream out = Files.newOutputStream(file)) {
            new LitematicaFormat().write(s, out);
        }

        assertEquals("litematic", SchematicSniffer.extensionOf(Files.readAllBytes(file)));
        Schematic back = SchematicFormatRegistry.read(file);
        assertEquals(3, back.width());
        assertEquals(17, back.length());
        assertEquals("minecraft:stone", back.blocks().get(0, 0, 0).id());
        assertEquals(STAIRS, back.blocks().get(2, 1, 16));
        // (1,1,1) was never set, so it must read back as air.
        assertTrue(back.blocks().get(1, 1, 1).isAir());
        // blockCount counts only the two non-air cells, the stone and the stairs.
        assertEquals(2, back.blockCount());
        assertEquals("minecraft:chest", back.blockEntityAt(0, 0, 0).nbt().getStringOr("id", ""));
        assertEquals(1.5, back.entities().get(0).x());
        assertEquals(90f, back.entities().get(0).yaw());
        assertEquals("Hut", back.name);
        assertEquals("Dev", back.author);
    }

    /** BC-J8: Sponge .schem (v2 varint data and v3 Blocks compound) reads through the registry. */
    @Test
    void BC_J8_spongeSchem() throws IOException {
        CompoundTag palette = new CompoundTag();
        palette.putInt("minecraft:air", 0);
        palette.putInt("minecraft:oak_stairs[facing=east,half=top]", 1);
        palette.putInt("minecraft:glass", 200);
        // 2 x 1 x 2 cells, x fastest then z: stairs, air, air, glass (index 200 needs two varint bytes)
        byte[] data = {1, 0, 0, (byte) 0xC8, 1};
        CompoundTag v2 = size(2, 1, 2);
        v2.putInt("Version", 2);
        v2.put("Palette", palette);
        // In v2 the palette and block data sit at the top level; v3 below nests them under Blocks,
        // with the data key Data.
        v2.putByteArray("BlockData", data);
        CompoundTag sign = new CompoundTag();
        // Sponge block entities carry an int-array Pos and a capitalised Id; the read stores the
        // id under a lower-case id key, as the check below shows.
        sign.putIntArray("Pos", new int[] {1, 0, 1});
        sign.putString("Id", "minecraft:sign");
        ListTag bes = new ListTag();
        bes.add(sign);
        v2.put("BlockEntities", bes);
        Schematic a = SchematicFormatRegistry.read(gz(v2, "v2.schem"));
        assertEquals(STAIRS, a.blocks().get(0, 0, 0));
        assertEquals("minecraft:glass", a.blocks().get(1, 0, 1).id());
        assertEquals("minecraft:sign", a.blockEntityAt(1, 0, 1).nbt().getStringOr("id", ""));

        CompoundTag blocks = new CompoundTag();
        blocks.put("Palette", palette.copy());
        blocks.putByteArray("Data", data);
        CompoundTag v3 = size(2, 1, 2);
        v3.putInt("Version", 3);
        v3.put("Blocks", blocks);
        // v3 sits inside a root compound under the Schematic key. The .bin name means the sniffer
        // must tell the format from content alone.
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("Schematic", v3);
        Path file = gz(wrapper, "v3.bin");
        assertEquals("schem", SchematicSniffer.extensionOf(Files.readAllBytes(file)));
        assertEquals("minecraft:glass", SchematicFormatRegistry.read(file).blocks().get(1, 0, 1).id());
    }

    /** BC-J9: a vanilla structure .nbt reads its palette, blocks and block data; cells it leaves out are void. */
    @Test
    void BC_J9_structureNbt() throws IOException {
        CompoundTag root = new CompoundTag();
        // Structure files store size as a list of ints, not as shorts.
        root.put("size", ints(2, 1, 1));
        ListTag palette = new ListTag();
        CompoundTag barrel = new CompoundTag();
        barrel.putString("Name", "minecraft:barrel");
        CompoundTag props = new CompoundTag();
        props.putString("facing", "up");
        barrel.put("Properties", props);
        palette.add(barrel);
        root.put("palette", palette);
        CompoundTag block = new CompoundTag();
        block.put("pos", ints(0, 0, 0));
        // state is an index into palette; 0 picks the barrel facing up.
        block.putInt("state", 0);
        CompoundTag nbt = new CompoundTag();
        nbt.putString("id", "minecraft:barrel");
        block.put("nbt", nbt);
        ListTag blocks = new ListTag();
        blocks.add(block);
        root.put("blocks", blocks);

        Schematic s = SchematicFormatRegistry.read(gz(root, "house.nbt"));
        assertEquals(new BlockStateRef("minecraft:barrel", Map.of("facing", "up")), s.blocks().get(0, 0, 0));
        assertEquals("minecraft:barrel", s.blockEntityAt(0, 0, 0).nbt().getStringOr("id", ""));
        assertTrue(s.blocks().get(1, 0, 0).isAir());
        // Cell (1,0,0) has no entry in blocks, so it reads as air and is flagged loose, unlike air
        // the build asks for.
        assertTrue(s.loose(1, 0, 0));

        // block is still inside root's blocks list, so this edit changes what gz writes. An index
        // past the one-entry palette makes the read throw IOException.
        block.putInt("state", 5);
        assertThrows(IOException.class, () -> SchematicFormatRegistry.read(gz(root, "bad.nbt")));
    }

    /** BC-J10: an MCEdit .schematic turns numeric ids and metadata into block states through legacy_blocks.json. */
    @Test
    void BC_J10_classicSchematic() throws IOException {
        CompoundTag root = size(3, 1, 1);
        // Each cell pairs the numeric id in Blocks with the metadata byte at the same index in
        // Data, in x order.
        root.putByteArray("Blocks", new byte[] {35, 17, 1});
        root.putByteArray("Data", new byte[] {14, 4, 3});
        root.put("TileEntities", new ListTag());
        Schematic s = SchematicFormatRegistry.read(gz(root, "old.schematic"));
        assertEquals("minecraft:red_wool", s.blocks().get(0, 0, 0).id());
        assertEquals(BlockStateRef.parse("minecraft:oak_log[axis=x]"), s.blocks().get(1, 0, 0));
        assertEquals("minecraft:diorite", s.blocks().get(2, 0, 0).id());
    }

    /** BC-J11: an Axiom .bp (magic, NBT header, skipped preview, gzipped packed sections) reads by content. */
    @Test
    void BC_J11_axiomBlueprint() throws IOException {
        CompoundTag header = new CompoundTag();
        header.putString("Name", "Bridge");
        CompoundTag states = new CompoundTag();
        ListTag palette = new ListTag();
        for (String id : new String[] {"minecraft:air", "minecraft:stone"}) {
            CompoundTag e = new CompoundTag();
            e.putString("Name", id);
            palette.add(e);
        }
        states.put("palette", palette);
        // With two palette entries each cell takes one bit: 64 longs times 64 bits gives 4096
        // entries, one per cell of a 16 by 16 by 16 region.
        long[] data = new long[64];
        data[0] = 1L | 1L << 17; // cells (0,0,0) and (1,0,1), one bit each
        states.putLongArray("data", data);
        CompoundTag region = new CompoundTag();
        region.putInt("X", 0);
        region.putInt("Y", 0);
        // The region sits at Z -1, yet the stone is found at (1,0,1), so positions come back
        // relative to the blocks the file holds.
        region.putInt("Z", -1);
        region.put("BlockStates", states);
        ListTag regions = new ListTag();
        regions.add(region);
        CompoundTag blocks = new CompoundTag();
        blocks.put("BlockRegion", regions);

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        java.io.DataOutputStream out = new java.io.DataOutputStream(file);
        // The file is laid out as the magic int, the header length and NBT header, the preview
        // length and bytes, then the length and gzipped NBT of the blocks.
        out.writeInt(182827830);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        NbtIo.write(header, new java.io.DataOutputStream(raw));
        out.writeInt(raw.size());
        out.write(raw.toByteArray());
        // A two-byte preview that the reader skips by its length.
        out.writeInt(2);
        out.write(new byte[] {9, 9});
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        NbtIo.writeCompressed(blocks, zipped);
        out.writeInt(zipped.size());
        out.write(zipped.toByteArray());
        // The .dat name forces detection by content rather than by extension.
        Path bp = dir.resolve("bridge.dat");
        Files.write(bp, file.toByteArray());

        Schematic s = SchematicFormatRegistry.read(bp);
        assertEquals("Bridge", s.name);
        assertEquals(2, s.blockCount());
        assertEquals("minecraft:stone", s.blocks().get(1, 0, 1).id());
    }

    /**
     * Width, Height and Length as shorts, the header shape the classic and Sponge files use here.
     */
    private static CompoundTag size(int w, int h, int l) {
        CompoundTag t = new CompoundTag();
        t.putShort("Width", (short) w);
        t.putShort("Height", (short) h);
        t.putShort("Length", (short) l);
        return t;
    }

    private static ListTag ints(int... v) {
        ListTag l = new ListTag();
        for (int i : v) l.add(IntTag.valueOf(i));
        return l;
    }

    /**
     * Writes root gzip-compressed under the given name in the temporary folder and returns its
     * path.
     */
    private Path gz(CompoundTag root, String name) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        NbtIo.writeCompressed(root, bytes);
        Path file = dir.resolve(name);
        Files.write(file, bytes.toByteArray());
        return file;
    }

    /** BC-J13: a file is read by its content whatever its name, and a block of an absent mod becomes its vanilla stand-in. */
    @Test
    void BC_J13_readSniffsAndRewritesAbsentModBlocks() throws IOException {
        Schematic s = new Schematic(1, 1, 1);
        // The block and its block entity use a lootr id; on reading both become minecraft:chest,
        // and standInsBuilt records one replacement under the old id.
        s.blocks().set(0, 0, 0, BlockStateRef.parse("lootr:chest"));
        CompoundTag loot = new CompoundTag();
        loot.putString("id", "lootr:chest");
        s.blockEntities().add(new BlockEntityData(0, 0, 0, loot));
        Path file = dir.resolve("renamed.dat");
        try (OutputStream out = Files.newOutputStream(file)) {
            new LitematicaFormat().write(s, out);
        }
        Schematic back = SchematicFormatRegistry.read(file);
        assertEquals("minecraft:chest", back.blocks().get(0, 0, 0).id());
        assertEquals("minecraft:chest", back.blockEntityAt(0, 0, 0).nbt().getStringOr("id", ""));
        assertEquals(1L, back.standInsBuilt.get("lootr:chest"));
        // Three arbitrary bytes match no format, so the read throws IOException.
        Files.write(file, new byte[] {1, 2, 3});
        assertThrows(IOException.class, () -> SchematicFormatRegistry.read(file));
    }
}
