/*
 * Reads an Axiom blueprint stream into a Schematic and never writes one. read checks a leading
 * magic int, then reads three consecutive length-prefixed chunks in stream order: a plain NBT
 * header, an ignored chunk, and a gzipped NBT block root. A first pass over the BlockRegion list
 * sizes the schematic from the lowest and highest section coordinates. A second pass decodes each
 * region's palette and packed data into blocks placed relative to the lowest section. Block
 * entities and entities are then shifted by the same base.
 */
package com.brivezo.schematic.format.axiom;

import com.brivezo.schematic.format.NbtFiles;
import com.brivezo.schematic.format.SchematicFormat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Nbt;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Import-only reader for Axiom blueprints ({@code .bp}).
 *
 * <p>A {@code .bp} file is a magic number followed by three length-prefixed chunks: an NBT header,
 * a chunk that is skipped, and the gzipped block payload.</p>
 *
 * <p>The payload drives the import: regions keyed on a section grid, each given a palette and
 * a packed {@code data} long-array whose bit width is inferred from the stored array length.</p>
 */
public class AxiomFormat implements SchematicFormat {

    /**
     * The first big-endian int of the stream must equal this, or read fails before any chunk is
     * read.
     */
    private static final int MAGIC = 0x0AE5BB36;
    private static final int SECTION = 16;
    /**
     * 4096 blocks per section, indexed with x fastest, then z, then y, as x = i & 15, z = (i >> 4)
     * & 15, y = i >> 8.
     */
    private static final int SECTION_VOLUME = SECTION * SECTION * SECTION;

    @Override public String id() { return "axiom"; }
    @Override public boolean matches(String fileName) { return fileName.toLowerCase(Locale.ROOT).endsWith(".bp"); }
    @Override public boolean canWrite() { return false; }

    @Override
    public Schematic read(InputStream in) throws IOException {
        DataInputStream dataInput = new DataInputStream(in);

        int magic = dataInput.readInt();
        if (magic != MAGIC) {
            throw new IOException("Not an Axiom blueprint: bad magic 0x" + Integer.toHexString(magic));
        }

        // The three chunks must be consumed in this order because each length prefix follows the
        // previous chunk's bytes directly.
        CompoundTag header = readSizedNbt(dataInput, false);
        skipSized(dataInput); // second chunk is not used
        CompoundTag blockRoot = readSizedNbt(dataInput, true);

        // A missing list becomes an empty one, so it is rejected by the same check as an empty
        // list.
        ListTag regions = Nbt.getList(blockRoot, "BlockRegion").orElse(new ListTag());
        if (regions.isEmpty()) {
            throw new IOException("Axiom blueprint has no BlockRegion data");
        }

        // Bounding volume derived from the section coordinates of all regions.
        int minSX = Integer.MAX_VALUE, minSY = Integer.MAX_VALUE, minSZ = Integer.MAX_VALUE;
        int maxSX = Integer.MIN_VALUE, maxSY = Integer.MIN_VALUE, maxSZ = Integer.MIN_VALUE;
        // This pass only computes section bounds. Null entries are skipped, but a region missing
        // X, Y or Z counts as section 0, which can widen the bounds.
        for (int i = 0; i < regions.size(); i++) {
            CompoundTag region = Nbt.getCompound(regions, i).orElse(null);
            if (region == null) continue;
            int sx = Nbt.getInt(region, "X").orElse(0);
            int sy = Nbt.getInt(region, "Y").orElse(0);
            int sz = Nbt.getInt(region, "Z").orElse(0);
            minSX = Math.min(minSX, sx); maxSX = Math.max(maxSX, sx);
            minSY = Math.min(minSY, sy); maxSY = Math.max(maxSY, sy);
            minSZ = Math.min(minSZ, sz); maxSZ = Math.max(maxSZ, sz);
        }
        // Each span covers whole sections inclusively; sections X from -1 to 2 give (2 - (-1) + 1)
        // * 16 = 64 blocks of width.
        int width = sectionSpan(minSX, maxSX);
        int height = sectionSpan(minSY, maxSY);
        int length = sectionSpan(minSZ, maxSZ);
        // The product is taken in long so that three large spans cannot overflow before the
        // comparison.
        if ((long) width * height * length > Integer.MAX_VALUE) {
            throw new IOException("Axiom blueprint: volume too large " + width + "x" + height + "x" + length);
        }

        Schematic schematic = new Schematic(width, height, length);
        schematic.name = Nbt.getString(header, "Name").orElse("");
        schematic.author = Nbt.getString(header, "Author").orElse("");
        readTags(schematic, header);

        // Subtracting these block offsets moves the lowest section to the origin; a region at X =
        // -1 with minSX = -1 gets px = -16 - (-16) = 0.
        int baseX = minSX * SECTION;
        int baseY = minSY * SECTION;
        int baseZ = minSZ * SECTION;

        for (int ri = 0; ri < regions.size(); ri++) {
            CompoundTag region = Nbt.getCompound(regions, ri).orElse(null);
            if (region == null) continue;
            CompoundTag states = Nbt.getCompound(region, "BlockStates").orElse(null);
            if (states == null) continue;

            List<BlockStateRef> palette = readPalette(Nbt.getList(states, "palette").orElse(new ListTag()));
            // A region with an empty palette has nothing to index, so it contributes no blocks.
            if (palette.isEmpty()) continue;
            long[] data = Nbt.getLongArray(states, "data").orElse(new long[0]);

            int px = Nbt.getInt(region, "X").orElse(0) * SECTION - baseX;
            int py = Nbt.getInt(region, "Y").orElse(0) * SECTION - baseY;
            int pz = Nbt.getInt(region, "Z").orElse(0) * SECTION - baseZ;

            placeSection(schematic, palette, data, px, py, pz);
        }

        // Block entities use the same base as blocks and are dropped when they fall outside the
        // computed box.
        readBlockEntities(schematic, Nbt.getList(blockRoot, "BlockEntities").orElse(new ListTag()),
                baseX, baseY, baseZ, width, height, length);
        readEntities(schematic, Nbt.getList(blockRoot, "Entities").orElse(new ListTag()),
                baseX, baseY, baseZ);

        return schematic;
    }

    @Override
    public void write(Schematic schematic, OutputStream out) {
        throw new UnsupportedOperationException("Axiom export not implemented; export is Litematica");
    }

    private static int sectionSpan(int min, int max) throws IOException {
        // The count of sections is computed in long and multiplied by 16 before the int range
        // check.
        long span = ((long) max - min + 1L) * SECTION;
        if (span > Integer.MAX_VALUE) {
            throw new IOException("Axiom blueprint: region extent too large (" + min + " to " + max + ")");
        }
        return (int) span;
    }

    private static void readTags(Schematic schematic, CompoundTag header) {
        ListTag tags = Nbt.getList(header, "Tags").orElse(new ListTag());
        for (int i = 0; i < tags.size(); i++) {
            String tag = Nbt.getString(tags, i).orElse("");
            if (!tag.isBlank()) {
                schematic.tags.add(tag);
            }
        }
    }

    private static void readBlockEntities(Schematic schematic, ListTag list, int baseX, int baseY, int baseZ,
                                          int width, int height, int length) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag be = Nbt.getCompound(list, i).orElse(null);
            if (be == null) continue;
            // A missing coordinate defaults to Integer.MIN_VALUE so the bounds check rejects it:
            // with base 0 it stays negative, and with base 16 it wraps to a large positive value.
            int x = Nbt.getInt(be, "x").orElse(Integer.MIN_VALUE) - baseX;
            int y = Nbt.getInt(be, "y").orElse(Integer.MIN_VALUE) - baseY;
            int z = Nbt.getInt(be, "z").orElse(Integer.MIN_VALUE) - baseZ;
            if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= length) continue;
            // Entries need a non-empty id under "id" or else "Id".
            if (Nbt.getString(be, "id").or(() -> Nbt.getString(be, "Id")).orElse("").isEmpty()) continue;
            // The copied tag keeps its stored absolute coordinates, while the record carries the
            // shifted ones.
            schematic.blockEntities().add(new BlockEntityData(x, y, z, be.copy()));
        }
    }

    private static void readEntities(Schematic schematic, ListTag list, int baseX, int baseY, int baseZ) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entity = Nbt.getCompound(list, i).orElse(null);
            if (entity == null) continue;
            ListTag pos = Nbt.getList(entity, "Pos").orElse(new ListTag());
            if (pos.size() < 3) continue;
            if (Nbt.getString(entity, "id").or(() -> Nbt.getString(entity, "Id")).orElse("").isEmpty()) continue;

            // Entity positions are shifted by the block base; a missing list element counts as 0.
            double x = Nbt.getDouble(pos, 0).orElse(0.0) - baseX;
            double y = Nbt.getDouble(pos, 1).orElse(0.0) - baseY;
            double z = Nbt.getDouble(pos, 2).orElse(0.0) - baseZ;
            ListTag rotation = Nbt.getList(entity, "Rotation").orElse(new ListTag());
            float yaw = rotation.size() >= 1 ? Nbt.getFloat(rotation, 0).orElse(0.0f) : 0.0f;
            float pitch = rotation.size() >= 2 ? Nbt.getFloat(rotation, 1).orElse(0.0f) : 0.0f;
            schematic.entities().add(new EntityData(x, y, z, yaw, pitch, entity.copy()));
        }
    }

    /** Fills one 16³ section at the given origin, decoding the packed block index array. */
    private static void placeSection(Schematic schematic, List<BlockStateRef> palette, long[] data, int ox, int oy, int oz) {
        // A one-entry palette, or no data, fills the whole section with palette entry 0. When it
        // is air nothing is written, so air never overwrites blocks.
        if (palette.size() == 1 || data.length == 0) {
            BlockStateRef only = palette.get(0);
            if (only.isAir()) return;
            for (int i = 0; i < SECTION_VOLUME; i++) {
                schematic.blocks().set(ox + (i & 15), oy + (i >> 8), oz + ((i >> 4) & 15), only);
            }
            return;
        }

        // The width is inferred from the array length rather than stored. A 5-entry palette with
        // 256 longs gives 4 bits, 16 indices per long.
        int bits = computeBitsForData(palette.size(), data.length);
        int perLong = 64 / bits;
        long mask = (1L << bits) - 1L;
        // A data array too short for 4096 indices leaves the whole section empty instead of
        // reading past its end.
        if (data.length < (SECTION_VOLUME + perLong - 1) / perLong) return;
        for (int i = 0; i < SECTION_VOLUME; i++) {
            // Indices never straddle words. At 5 bits, 12 fit per long, and the top 4 bits of each
            // word are unused.
            int word = i / perLong;
            int bitOffset = (i % perLong) * bits;
            int paletteIndex = (int) ((data[word] >>> bitOffset) & mask);
            // Indices past the palette are skipped, and so are air entries, leaving those
            // positions unset.
            if (paletteIndex < 0 || paletteIndex >= palette.size()) continue;
            BlockStateRef state = palette.get(paletteIndex);
            if (state.isAir()) continue;
            schematic.blocks().set(ox + (i & 15), oy + (i >> 8), oz + ((i >> 4) & 15), state);
        }
    }

    /**
     * Finds the bit width at which {@code storedLongs} long-array words hold a section's worth of indices;
     * falls back to the palette-derived width (at least 4) when none matches.
     */
    private static int computeBitsForData(int paletteSize, int storedLongs) {
        // The smallest width whose word count matches and whose range covers the palette wins. A
        // stored length of 342 matches 5 bits, because 4096 / 12 rounds up to 342.
        for (int bits = 1; bits <= 32; bits++) {
            int perLong = 64 / bits;
            int needed = (SECTION_VOLUME + perLong - 1) / perLong;
            if (needed == storedLongs && (1L << bits) >= paletteSize) {
                return bits;
            }
        }
        // The fallback is the bits needed for the highest index, at least 4. A 40-entry palette
        // needs 6 bits, and a 3-entry palette needs 2, which is raised to 4.
        int needed = Math.max(1, 32 - Integer.numberOfLeadingZeros(Math.max(1, paletteSize - 1)));
        return Math.max(4, needed);
    }

    private static List<BlockStateRef> readPalette(ListTag list) {
        List<BlockStateRef> palette = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = Nbt.getCompound(list, i).orElse(null);
            // A non-compound entry becomes air rather than being dropped, so later palette indices
            // keep their positions.
            if (entry == null) {
                palette.add(BlockStateRef.AIR);
                continue;
            }
            palette.add(NbtFiles.blockState(entry));
        }
        return palette;
    }

    private static CompoundTag readSizedNbt(DataInputStream dataInput, boolean gzipped) throws IOException {
        byte[] bytes = readSizedBytes(dataInput);
        if (gzipped) {
            // unlimitedHeap places no size cap on the decoded NBT.
            return NbtIo.readCompressed(new ByteArrayInputStream(bytes), NbtAccounter.unlimitedHeap());
        }
        return NbtIo.read(new DataInputStream(new ByteArrayInputStream(bytes)), NbtAccounter.unlimitedHeap());
    }

    private static void skipSized(DataInputStream dataInput) throws IOException {
        readSizedBytes(dataInput);
    }

    private static byte[] readSizedBytes(DataInputStream dataInput) throws IOException {
        // The big-endian length prefix is checked for sign, and the read is checked for a short
        // result. readNBytes returns fewer bytes at end of stream instead of throwing.
        int length = dataInput.readInt();
        if (length < 0) {
            throw new IOException("Axiom blueprint: negative chunk length " + length);
        }
        byte[] bytes = dataInput.readNBytes(length);
        if (bytes.length < length) {
            throw new EOFException("Axiom blueprint: truncated chunk, expected " + length + " bytes");
        }
        return bytes;
    }
}
