/*
 * Turns a Sponge schematic NBT tree into a Schematic. read first finds the body, which is the root
 * or its Schematic wrapper, and checks the unsigned sizes. It then builds an index-to-state
 * palette, decodes the varint block stream into cells, and adds block entities, entities and
 * metadata. looksLikeSponge and read both go through body, so wrapped and unwrapped files behave
 * alike, and flatten gives each entry the tag layout the game loads. Writing is refused.
 */
package com.brivezo.schematic.format.sponge;

import com.brivezo.schematic.format.NbtFiles;
import com.brivezo.schematic.format.SchematicFormat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Nbt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;

/**
 * Import-only reader for Sponge {@code .schem} files, versions 1 to 3: an optional
 * {@code Schematic} wrapper, {@code Width/Height/Length}, and either {@code Palette} plus varint
 * {@code BlockData} (v1, v2) or a {@code Blocks} compound holding {@code Palette}, {@code Data}
 * and {@code BlockEntities} (v3). Cells are stored x fastest, then z, then y.
 */
public class SpongeSchematicFormat implements SchematicFormat {

    @Override public String id() { return "sponge"; }
    @Override public boolean matches(String fileName) { return fileName.toLowerCase(Locale.ROOT).endsWith(".schem"); }
    @Override public boolean canWrite() { return false; }

    @Override
    public Schematic read(InputStream in) throws IOException {
        return read(NbtFiles.readRoot(in));
    }

    @Override
    public void write(Schematic schematic, OutputStream out) {
        throw new UnsupportedOperationException("Sponge export not implemented; export is Litematica");
    }

    /** Whether the root (or its {@code Schematic} wrapper) carries a Sponge palette. */
    public static boolean looksLikeSponge(CompoundTag root) {
        CompoundTag body = body(root);
        // && binds tighter than ||. So v1/v2 need both Palette and BlockData at the top, and v3
        // needs only a Palette inside Blocks.
        return Nbt.getCompound(body, "Palette").isPresent() && Nbt.getByteArray(body, "BlockData").isPresent()
                || Nbt.getCompound(body, "Blocks").flatMap(b -> Nbt.getCompound(b, "Palette")).isPresent();
    }

    public static Schematic read(CompoundTag root) throws IOException {
        CompoundTag body = body(root);
        // NBT shorts are signed, so masking with 0xFFFF reads them unsigned: a stored -1 becomes
        // 65535. A missing tag reads as 0 and fails the check below.
        int width = Nbt.getShort(body, "Width").orElse((short) 0) & 0xFFFF;
        int height = Nbt.getShort(body, "Height").orElse((short) 0) & 0xFFFF;
        int length = Nbt.getShort(body, "Length").orElse((short) 0) & 0xFFFF;
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException("Not a .schem: bad size " + width + "x" + height + "x" + length);
        }
        // v3 nests palette and data in Blocks; without Blocks the body holds them directly. The
        // data key follows the layout: BlockData in the body, Data inside Blocks.
        CompoundTag blocks = Nbt.getCompound(body, "Blocks").orElse(body);
        CompoundTag paletteTag = Nbt.getCompound(blocks, "Palette")
                .orElseThrow(() -> new IOException(".schem missing Palette"));
        byte[] data = Nbt.getByteArray(blocks, blocks == body ? "BlockData" : "Data")
                .orElseThrow(() -> new IOException(".schem missing block data"));

        // The array is sized by the largest index, so numbering gaps stay null and fail when a
        // cell uses them. For example, {air:0, stone:2} gives length 3 with slot 1 null.
        int max = 0;
        for (String key : Nbt.keySet(paletteTag)) max = Math.max(max, Nbt.getInt(paletteTag, key).orElse(0));
        BlockStateRef[] palette = new BlockStateRef[max + 1];
        for (String key : Nbt.keySet(paletteTag)) {
            int index = Nbt.getInt(paletteTag, key).orElse(-1);
            if (index >= 0) palette[index] = BlockStateRef.parse(key);
        }

        Schematic schematic = new Schematic(width, height, length);
        long volume = (long) width * height * length;
        int pos = 0;
        // Stops at the cell count or at the end of the data, whichever comes first; short data
        // leaves the remaining cells unwritten.
        for (long i = 0; i < volume && pos < data.length; i++) {
            int value = 0, shift = 0, b;
            do {
                if (pos >= data.length) throw new IOException(".schem block data ends inside a varint");
                b = data[pos++];
                // Each byte adds its low seven bits, least significant group first. For example,
                // bytes 0xAC 0x02 give 0x2C | (2 << 7) = 300.
                value |= (b & 0x7F) << shift;
                shift += 7;
                // Five bytes bring shift to 35, which still passes. A sixth byte pushes shift to
                // 42 and throws.
                if (shift > 35) throw new IOException(".schem varint too long");
            } while ((b & 0x80) != 0);
            if (value >= palette.length || palette[value] == null) {
                throw new IOException(".schem palette index " + value + " out of range");
            }
            BlockStateRef state = palette[value];
            if (state.isAir()) continue;
            // Index i runs x fastest, then z, then y. With width 4 and length 3, i = 17 gives x =
            // 1, z = 1, y = 1.
            int x = (int) (i % width);
            int z = (int) ((i / width) % length);
            int y = (int) (i / ((long) width * length));
            schematic.blocks().set(x, y, z, state);
        }

        // Looks in Blocks, then the body, then the older TileEntities name; if none is found the
        // list is empty.
        ListTag blockEntities = Nbt.getList(blocks, "BlockEntities")
                .or(() -> Nbt.getList(body, "BlockEntities"))
                .or(() -> Nbt.getList(body, "TileEntities"))
                .orElse(new ListTag());
        for (int i = 0; i < blockEntities.size(); i++) {
            CompoundTag be = Nbt.getCompound(blockEntities, i).orElse(null);
            int[] p = be == null ? null : Nbt.getIntArray(be, "Pos").orElse(null);
            if (p == null || p.length < 3) continue;
            // Entries with no three-element Pos, or lying outside the box, are dropped without
            // failing the read.
            if (p[0] < 0 || p[0] >= width || p[1] < 0 || p[1] >= height || p[2] < 0 || p[2] >= length) continue;
            schematic.blockEntities().add(new BlockEntityData(p[0], p[1], p[2], flatten(be)));
        }

        ListTag entities = Nbt.getList(body, "Entities").orElse(new ListTag());
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = Nbt.getCompound(entities, i).orElse(null);
            if (entity == null) continue;
            ListTag p = Nbt.getList(entity, "Pos").orElse(new ListTag());
            if (p.size() < 3) continue;
            // Rotation is read from the flattened tag, so v3 entities take it from Data. A missing
            // Rotation gives yaw and pitch 0.
            CompoundTag nbt = flatten(entity);
            ListTag rot = Nbt.getList(nbt, "Rotation").orElse(new ListTag());
            float yaw = rot.size() >= 1 ? Nbt.getFloat(rot, 0).orElse(0.0f) : 0.0f;
            float pitch = rot.size() >= 2 ? Nbt.getFloat(rot, 1).orElse(0.0f) : 0.0f;
            schematic.entities().add(new EntityData(Nbt.getDouble(p, 0).orElse(0.0), Nbt.getDouble(p, 1).orElse(0.0),
                    Nbt.getDouble(p, 2).orElse(0.0), yaw, pitch, nbt));
        }

        Nbt.getCompound(body, "Metadata").ifPresent(md -> {
            schematic.name = Nbt.getString(md, "Name").orElse("");
            schematic.author = Nbt.getString(md, "Author").orElse("");
            Nbt.getLong(md, "Date").ifPresent(date -> schematic.created = date);
        });
        return schematic;
    }

    private static CompoundTag body(CompoundTag root) {
        return Nbt.getCompound(root, "Schematic").orElse(root);
    }

    /**
     * The block entity or entity tag the game reads: the v3 {@code Data} compound, or the v1/v2
     * tag itself, without {@code Pos} for block entities, with {@code Id} as {@code id}.
     */
    private static CompoundTag flatten(CompoundTag tag) {
        // A v3 Data compound is copied whole. Otherwise the entry is copied and its Id and
        // int-array Pos are removed; an entity's list-typed Pos stays.
        CompoundTag out = Nbt.getCompound(tag, "Data").map(CompoundTag::copy).orElseGet(() -> {
            CompoundTag inline = tag.copy();
            inline.remove("Id");
            if (Nbt.getIntArray(inline, "Pos").isPresent()) inline.remove("Pos");
            return inline;
        });
        Nbt.getString(tag, "Id").ifPresent(id -> out.put("id", StringTag.valueOf(id)));
        return out;
    }
}
