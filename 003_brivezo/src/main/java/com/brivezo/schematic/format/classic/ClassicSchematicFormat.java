/*
 * Reads MCEdit-style .schematic NBT into a Schematic and never writes one. After loading the root,
 * a Sponge schematic is delegated to SpongeSchematicFormat. Otherwise the body is taken from the
 * root or a "Schematic" wrapper, and unsigned-short dimensions are read. The flat Blocks and Data
 * arrays, plus an optional nibble-packed add array, are resolved through LegacyBlockTable,
 * skipping air. Tile entities inside the bounds and all entities with a three-element Pos are then
 * copied without any coordinate shift.
 */
package com.brivezo.schematic.format.classic;

import com.brivezo.schematic.format.NbtFiles;
import com.brivezo.schematic.format.SchematicFormat;
import com.brivezo.schematic.format.sponge.SpongeSchematicFormat;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.EntityData;
import com.brivezo.schematic.model.Schematic;
import com.telrario.common.compat.Nbt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Import-only reader for MCEdit {@code .schematic} files: NBT root with {@code Width/Height/Length},
 * flat {@code Blocks}/{@code Data} arrays, optional 4-bit {@code AddBlocks} extension, and block
 * entities under {@code TileEntities}.
 *
 * <p>Block ids resolve through {@link LegacyBlockTable}; unresolved ids become air.</p>
 *
 * <p>Sponge schematics are detected and handed to
 * {@link com.brivezo.schematic.format.sponge.SpongeSchematicFormat}.</p>
 */
public class ClassicSchematicFormat implements SchematicFormat {

    @Override public String id() { return "classic"; }
    @Override public boolean matches(String fileName) { return fileName.toLowerCase(Locale.ROOT).endsWith(".schematic"); }
    @Override public boolean canWrite() { return false; }

    @Override
    public Schematic read(InputStream in) throws IOException {
        CompoundTag root = NbtFiles.readRoot(in);

        if (SpongeSchematicFormat.looksLikeSponge(root)) {
            return SpongeSchematicFormat.read(root);
        }

        CompoundTag body = classicBody(root).orElse(root);
        // The mask reads each dimension as unsigned, so a stored short of -1 means 65535. A
        // missing dimension becomes 0 and is rejected below.
        int width = Nbt.getShort(body, "Width").orElse((short) 0) & 0xFFFF;
        int height = Nbt.getShort(body, "Height").orElse((short) 0) & 0xFFFF;
        int length = Nbt.getShort(body, "Length").orElse((short) 0) & 0xFFFF;
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException("Not a .schematic: bad size " + width + "x" + height + "x" + length);
        }

        byte[] blocks = Nbt.getByteArray(body, "Blocks")
                .orElseThrow(() -> new IOException(".schematic missing Blocks"));
        // Without Data every block uses meta 0.
        byte[] data = Nbt.getByteArray(body, "Data").orElse(new byte[blocks.length]);
        byte[] add = Nbt.getByteArray(body, "AddBlocks").or(() -> Nbt.getByteArray(body, "Add")).orElse(null);

        Schematic schematic = new Schematic(width, height, length);
        long volume = (long) width * height * length;
        // The loop stops at whichever of the Blocks length and the volume is smaller, so extra
        // bytes are ignored and a short array leaves the remaining positions empty.
        for (int i = 0; i < blocks.length && i < volume; i++) {
            int id = blocks[i] & 0xFF;
            if (add != null && (i >> 1) < add.length) {
                // Each add byte holds two indices, the low nibble for even i and the high nibble
                // for odd i. For i = 5 the high nibble of add[2] is used, so a nibble of 1 turns
                // id 0x12 into 0x112.
                int nibble = (i & 1) == 0 ? (add[i >> 1] & 0x0F) : ((add[i >> 1] & 0xF0) >> 4);
                id |= nibble << 8;
            }
            // Only the low 4 bits of the data byte are used as meta.
            int meta = (i < data.length ? data[i] : 0) & 0x0F;
            BlockStateRef state = LegacyBlockTable.resolve(id, meta);
            if (state.isAir()) {
                continue;
            }
            // The layout is i = (y * length + z) * width + x. With width 4 and length 3, i = 17
            // gives x = 1, z = 4 % 3 = 1, y = 17 / 12 = 1.
            int x = i % width;
            int z = (i / width) % length;
            int y = (int) (i / ((long) width * length));
            schematic.blocks().set(x, y, z, state);
        }

        readTileEntities(schematic, Nbt.getList(body, "TileEntities").orElse(new ListTag()), width, height, length);
        readEntities(schematic, Nbt.getList(body, "Entities").orElse(new ListTag()));
        return schematic;
    }

    /** The classic body compound: the root itself, or a "Schematic" wrapper that holds the Blocks array. */
    public static Optional<CompoundTag> classicBody(CompoundTag root) {
        if (Nbt.getByteArray(root, "Blocks").isPresent()) {
            return Optional.of(root);
        }
        return Nbt.getCompound(root, "Schematic")
                .filter(wrapped -> Nbt.getByteArray(wrapped, "Blocks").isPresent());
    }

    @Override
    public void write(Schematic schematic, OutputStream out) {
        throw new UnsupportedOperationException("Classic .schematic export not implemented; export is Litematica");
    }

    private static void readTileEntities(Schematic schematic, ListTag list, int width, int height, int length) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag be = Nbt.getCompound(list, i).orElse(null);
            if (be == null) continue;
            // Tile coordinates are taken as schematic-relative with no offset. Missing values
            // default to 0, which passes the bounds check.
            int x = Nbt.getInt(be, "x").orElse(0);
            int y = Nbt.getInt(be, "y").orElse(0);
            int z = Nbt.getInt(be, "z").orElse(0);
            if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= length) continue;
            schematic.blockEntities().add(new BlockEntityData(x, y, z, be.copy()));
        }
    }

    private static void readEntities(Schematic schematic, ListTag list) {
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entity = Nbt.getCompound(list, i).orElse(null);
            if (entity == null) continue;
            ListTag pos = Nbt.getList(entity, "Pos").orElse(new ListTag());
            if (pos.size() < 3) continue;
            // Entity positions are copied as stored, with no shift. A missing element becomes 0.
            double x = Nbt.getDouble(pos, 0).orElse(0.0);
            double y = Nbt.getDouble(pos, 1).orElse(0.0);
            double z = Nbt.getDouble(pos, 2).orElse(0.0);
            ListTag rot = Nbt.getList(entity, "Rotation").orElse(new ListTag());
            float yaw = rot.size() >= 1 ? Nbt.getFloat(rot, 0).orElse(0.0f) : 0.0f;
            float pitch = rot.size() >= 2 ? Nbt.getFloat(rot, 1).orElse(0.0f) : 0.0f;
            schematic.entities().add(new EntityData(x, y, z, yaw, pitch, entity.copy()));
        }
    }
}
