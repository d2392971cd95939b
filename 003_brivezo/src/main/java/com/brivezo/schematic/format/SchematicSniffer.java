package com.brivezo.schematic.format;

import com.brivezo.schematic.format.classic.ClassicSchematicFormat;
import com.brivezo.schematic.format.sponge.SpongeSchematicFormat;
import com.telrario.common.compat.Nbt;

import java.io.ByteArrayInputStream;

import net.minecraft.nbt.CompoundTag;

/**
 * Decides what kind of schematic file this is from its bytes, not its name.
 */
public final class SchematicSniffer {

    private SchematicSniffer() {}

    /** Magic number in the first four bytes, read big-endian. */
    private static final int AXIOM_MAGIC = 182827830;

    private static boolean looksLikeAxiom(byte[] d) {
        int header = (d[0] & 0xFF) << 24 | (d[1] & 0xFF) << 16 | (d[2] & 0xFF) << 8 | (d[3] & 0xFF);
        return header == AXIOM_MAGIC;
    }

    /**
     * The extension matching a file's contents, or {@code null} when the data
     * is missing, shorter than four bytes, unreadable, or not recognised.
     */
    public static String extensionOf(byte[] data) {
        if (data == null || data.length < 4) return null;
        if (looksLikeAxiom(data)) return "bp";
        CompoundTag root;
        try {
            root = NbtFiles.readRoot(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null; // truncated, corrupt, or not NBT
        }
        if (Nbt.getCompound(root, "Regions").isPresent()) return "litematic";
        if (SpongeSchematicFormat.looksLikeSponge(root)) return "schem";
        if (ClassicSchematicFormat.classicBody(root).isPresent()) return "schematic";
        if (Nbt.getList(root, "size").isPresent()) return "nbt";
        return null;
    }
}
