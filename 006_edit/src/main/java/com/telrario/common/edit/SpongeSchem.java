/*
 * Packs block cells into the gzip NBT bytes of a version 3 schematic. First the bounding box is
 * found, then each distinct state string gets a palette index, then each cell's index goes into a
 * flat array in x, z, y order, and that array is var-int encoded. Finally the counts, the corner
 * and the palette go into the nested tags. Everything is built in memory and returned as one byte
 * array.
 */
package com.telrario.common.edit;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;

/**
 * Writes cells as a Sponge schematic (version 3, gzip NBT) for WorldEdit's {@code //schem load}: the box around the
 * cells, its corner as the offset and origin (so {@code //paste -o} lands them where they were), a palette of state
 * strings and one var-int palette index per block; cells not given are air.
 */
public final class SpongeSchem {

    /** One block at absolute coordinates, with its state string ({@link StateStrings}). */
    public record Cell(int x, int y, int z, String state) {
    }

    /**
     * Always index 0, so array slots left at zero read as air.
     */
    private static final String AIR = "minecraft:air";

    private SpongeSchem() {
    }

    public static byte[] write(List<Cell> cells, int dataVersion) throws IOException {
        // An empty list has no box to measure, so it is refused.
        if (cells.isEmpty()) throw new IOException("no blocks to write");
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        for (Cell c : cells) {
            minX = Math.min(minX, c.x());
            minY = Math.min(minY, c.y());
            minZ = Math.min(minZ, c.z());
            maxX = Math.max(maxX, c.x());
            maxY = Math.max(maxY, c.y());
            maxZ = Math.max(maxZ, c.z());
        }
        // Sizes are inclusive: x from -2 to 3 gives a width of 6.
        int w = maxX - minX + 1, h = maxY - minY + 1, l = maxZ - minZ + 1;
        // The format stores sizes as unsigned shorts, so up to 65535 survives the later (short)
        // cast. multiplyExact throws ArithmeticException if the volume overflows an int.
        if (w > 0xFFFF || h > 0xFFFF || l > 0xFFFF) throw new IOException("too large for a schematic: " + w + "x" + h + "x" + l);

        Map<String, Integer> palette = new LinkedHashMap<>();
        palette.put(AIR, 0);
        int[] blocks = new int[Math.multiplyExact(Math.multiplyExact(w, h), l)];
        for (Cell c : cells) {
            // A new state takes the palette's size before insertion, so the first non-air state
            // gets 1. A repeated state reuses its index, and a later cell at the same position
            // overwrites an earlier one.
            int id = palette.computeIfAbsent(c.state(), s -> palette.size());
            // x varies fastest, then z, then y. With w=3 and l=2, the offset (1,1,1) lands at 1 +
            // 1*3 + 1*6 = 10.
            blocks[(c.x() - minX) + (c.z() - minZ) * w + (c.y() - minY) * w * l] = id;
        }
        // One byte per block is exact while every index is below 128.
        ByteArrayOutputStream data = new ByteArrayOutputStream(blocks.length);
        for (int id : blocks) {
            // Seven bits per byte, lowest first, with the high bit marking that more bytes follow:
            // 300 becomes 0xAC then 0x02.
            while ((id & ~0x7F) != 0) {
                data.write(id & 0x7F | 0x80);
                id >>>= 7;
            }
            data.write(id);
        }

        CompoundTag paletteTag = new CompoundTag();
        palette.forEach(paletteTag::putInt);
        CompoundTag blockTag = new CompoundTag();
        blockTag.put("Palette", paletteTag);
        blockTag.putByteArray("Data", data.toByteArray());

        // The same minimum corner is written as both Offset and WorldEdit's Origin, so a paste by
        // origin puts the blocks back at their source coordinates.
        int[] corner = {minX, minY, minZ};
        CompoundTag worldEdit = new CompoundTag();
        worldEdit.putIntArray("Origin", corner);
        CompoundTag metadata = new CompoundTag();
        metadata.put("WorldEdit", worldEdit);

        CompoundTag schematic = new CompoundTag();
        schematic.putInt("Version", 3);
        schematic.putInt("DataVersion", dataVersion);
        schematic.putShort("Width", (short) w);
        schematic.putShort("Height", (short) h);
        schematic.putShort("Length", (short) l);
        schematic.putIntArray("Offset", corner);
        schematic.put("Metadata", metadata);
        schematic.put("Blocks", blockTag);
        CompoundTag root = new CompoundTag();
        root.put("Schematic", schematic);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Writes the root as gzip-compressed NBT.
        NbtIo.writeCompressed(root, out);
        return out.toByteArray();
    }
}
