package com.brivezo.schematic.format;

import com.brivezo.schematic.model.BlockStateRef;
import com.telrario.common.compat.Nbt;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;

/**
 * Reading a {@code CompoundTag} out of a stream, gzipped or not, and reading
 * palette entries.
 */
public final class NbtFiles {

    private NbtFiles() {}

    /**
     * Decode a possibly gzipped NBT stream into its root compound. The gzip
     * magic bytes in front decide which reader is used.
     */
    public static CompoundTag readRoot(InputStream in) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(in);
        buffered.mark(2);
        int b0 = buffered.read(), b1 = buffered.read();
        buffered.reset();
        return b0 == 0x1f && b1 == 0x8b
                ? NbtIo.readCompressed(buffered, NbtAccounter.unlimitedHeap())
                : NbtIo.read(new DataInputStream(buffered), NbtAccounter.unlimitedHeap());
    }

    /**
     * A palette entry as a {@link BlockStateRef}. The block id is read from
     * {@code Name}, else {@code id}, else air; properties from
     * {@code Properties}, else {@code properties}.
     */
    public static BlockStateRef blockState(CompoundTag entry) {
        String blockId = Nbt.getString(entry, "Name")
                .or(() -> Nbt.getString(entry, "id"))
                .orElse("minecraft:air");
        Map<String, String> properties = new TreeMap<>();
        Nbt.getCompound(entry, "Properties")
                .or(() -> Nbt.getCompound(entry, "properties"))
                .ifPresent(propertiesTag -> {
                    for (String key : Nbt.keySet(propertiesTag)) {
                        Nbt.getString(propertiesTag, key).ifPresent(value -> properties.put(key, value));
                    }
                });
        return new BlockStateRef(blockId, properties);
    }
}
