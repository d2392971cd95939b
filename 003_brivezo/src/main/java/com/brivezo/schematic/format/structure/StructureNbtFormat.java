/*
 * Turns a vanilla structure NBT tree into a Schematic in one pass over the root. It checks the
 * size list and maps one palette list to block states by index. Each listed block sets its cell,
 * may add a block entity, and is marked in a BitSet. Afterwards every unmarked cell is filled with
 * VOID, and entities are copied last. Writing is refused.
 */
package com.brivezo.schematic.format.structure;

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
import java.util.ArrayList;
import java.util.BitSet;
import java.util.List;
import java.util.Locale;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/**
 * Import-only reader for vanilla structure {@code .nbt} files: {@code size}, a {@code palette}
 * (or the first of {@code palettes}), {@code blocks} of {@code {pos, state, nbt}} and
 * {@code entities} of {@code {pos, nbt}}. Cells the file does not list are structure void.
 */
public class StructureNbtFormat implements SchematicFormat {

    @Override public String id() { return "structure"; }
    @Override public boolean matches(String fileName) { return fileName.toLowerCase(Locale.ROOT).endsWith(".nbt"); }
    @Override public boolean canWrite() { return false; }

    @Override
    public void write(Schematic schematic, OutputStream out) {
        throw new UnsupportedOperationException("Structure export not implemented; export is Litematica");
    }

    @Override
    public Schematic read(InputStream in) throws IOException {
        CompoundTag root = NbtFiles.readRoot(in);
        ListTag size = Nbt.getList(root, "size").orElseThrow(() -> new IOException("Not a structure: missing size"));
        // Missing size entries read as 0, which the next check rejects.
        int width = Nbt.getInt(size, 0).orElse(0), height = Nbt.getInt(size, 1).orElse(0), length = Nbt.getInt(size, 2).orElse(0);
        if (width <= 0 || height <= 0 || length <= 0) {
            throw new IOException("Not a structure: bad size " + width + "x" + height + "x" + length);
        }
        // The first entry of palettes is used only when there is no palette list.
        ListTag paletteTag = Nbt.getList(root, "palette")
                .or(() -> Nbt.getList(root, "palettes").flatMap(all -> Nbt.getList(all, 0)))
                .orElseThrow(() -> new IOException("Structure has no palette"));
        List<BlockStateRef> palette = new ArrayList<>(paletteTag.size());
        for (int i = 0; i < paletteTag.size(); i++) {
            // A non-compound entry becomes AIR rather than being skipped, so every later index
            // still points at its own entry.
            palette.add(Nbt.getCompound(paletteTag, i).map(NbtFiles::blockState).orElse(BlockStateRef.AIR));
        }

        Schematic schematic = new Schematic(width, height, length);
        schematic.author = Nbt.getString(root, "author").orElse("");
        BitSet listed = new BitSet();
        ListTag blocks = Nbt.getList(root, "blocks").orElse(new ListTag());
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag block = Nbt.getCompound(blocks, i).orElse(null);
            ListTag pos = block == null ? null : Nbt.getList(block, "pos").orElse(null);
            if (pos == null || pos.size() < 3) continue;
            int x = Nbt.getInt(pos, 0).orElse(-1), y = Nbt.getInt(pos, 1).orElse(-1), z = Nbt.getInt(pos, 2).orElse(-1);
            // Blocks outside the size box are skipped and are not marked as listed.
            if (x < 0 || x >= width || y < 0 || y >= height || z < 0 || z >= length) continue;
            int state = Nbt.getInt(block, "state").orElse(-1);
            // A missing state reads as -1 and fails like any bad index, which aborts the whole
            // read.
            if (state < 0 || state >= palette.size()) throw new IOException("Structure palette index " + state + " out of range");
            // Uses the same y, then z, then x order as the fill loop below. In a box of width 4
            // and length 3, cell (1, 1, 1) is bit (1*3+1)*4+1 = 17.
            listed.set((y * length + z) * width + x);
            BlockStateRef ref = palette.get(state);
            // A listed air block is marked but not written, so the fill loop leaves that cell
            // alone instead of making it VOID.
            if (!ref.isAir()) schematic.blocks().set(x, y, z, ref);
            // The nbt is copied, so the schematic does not share the file's tree.
            Nbt.getCompound(block, "nbt").ifPresent(nbt ->
                    schematic.blockEntities().add(new BlockEntityData(x, y, z, nbt.copy())));
        }
        for (int y = 0; y < height; y++)
            for (int z = 0; z < length; z++)
                for (int x = 0; x < width; x++)
                    if (!listed.get((y * length + z) * width + x)) schematic.blocks().set(x, y, z, BlockStateRef.VOID);

        ListTag entities = Nbt.getList(root, "entities").orElse(new ListTag());
        for (int i = 0; i < entities.size(); i++) {
            CompoundTag entity = Nbt.getCompound(entities, i).orElse(null);
            ListTag pos = entity == null ? null : Nbt.getList(entity, "pos").orElse(null);
            CompoundTag nbt = entity == null ? null : Nbt.getCompound(entity, "nbt").orElse(null);
            // An entity needs a three-element pos and an nbt compound, or it is skipped. A missing
            // Rotation gives yaw and pitch 0.
            if (pos == null || pos.size() < 3 || nbt == null) continue;
            ListTag rot = Nbt.getList(nbt, "Rotation").orElse(new ListTag());
            float yaw = rot.size() >= 1 ? Nbt.getFloat(rot, 0).orElse(0.0f) : 0.0f;
            float pitch = rot.size() >= 2 ? Nbt.getFloat(rot, 1).orElse(0.0f) : 0.0f;
            schematic.entities().add(new EntityData(Nbt.getDouble(pos, 0).orElse(0.0), Nbt.getDouble(pos, 1).orElse(0.0),
                    Nbt.getDouble(pos, 2).orElse(0.0), yaw, pitch, nbt.copy()));
        }
        return schematic;
    }
}
