/*
 * Lets formats supplied by other mods read and write BuildPrint schematics. register wraps each
 * format in an Adapter, adds it to the format registry, and records its file extensions with the
 * library. The Adapter converts in both directions: toData turns a schematic into the dense
 * BlueprintData form for writing, and fromData turns it back for reading. In that form, a palette
 * of state strings is paired with one palette index per cell, with x varying fastest, then z, then
 * y.
 */
package com.brivezo.api;

import com.brivezo.Buildprint;
import com.brivezo.api.format.BlueprintData;
import com.brivezo.api.format.BlueprintFormat;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.format.SchematicFormat;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;

/**
 * Lets other mods add schematic formats to BuildPrint.
 *
 * <p>A registered format is read into the same schematic model the built-in formats
 * use, and written back out from it when the format can write.
 */
public final class BuildprintFormats {

    private BuildprintFormats() { }

    /**
     * Registers a format and the file extensions it handles. {@code null} is ignored.
     */
    public static void register(BlueprintFormat format) {
        if (format == null) return;
        // Because of this wrapper, files are matched by extension, and every read or write of this
        // format goes through toData and fromData.
        SchematicFormatRegistry.register(new Adapter(format));
        for (String extension : format.extensions()) {
            SchematicLibrary.registerExtension(extension, format.label());
        }
        Buildprint.LOGGER.info("BuildPrint: format {} registered ({})",
                format.id(), String.join(", ", format.extensions()));
    }

    /** The dense form of a schematic, as another mod would want to read it. */
    static BlueprintData toData(Schematic schematic) {
        SchematicBlocks blocks = schematic.blocks();
        int width = schematic.width();
        int height = schematic.height();
        int depth = schematic.length();

        // Loose air is written as the void state so it stays a gap.
        Map<String, Integer> paletteIndex = new HashMap<>();
        List<String> palette = new ArrayList<>();
        // The cell index is (y * depth + z) * width + x; for a width of 4 and a depth of 3, cell
        // (1, 2, 2) lands at (2 * 3 + 2) * 4 + 1 = 33.
        int[] cells = new int[width * height * depth];
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < depth; z++) {
                for (int x = 0; x < width; x++) {
                    BlockStateRef ref = blocks.get(x, y, z);
                    if (ref.isAir() && schematic.loose(x, y, z)) ref = BlockStateRef.VOID;
                    String spec = BlueprintMerge.spec(ref);
                    Integer index = paletteIndex.get(spec);
                    // Each spec gets an index only the first time it is seen, so the palette keeps
                    // first-seen order and the first cell's state is always index 0.
                    if (index == null) {
                        index = palette.size();
                        palette.add(spec);
                        paletteIndex.put(spec, index);
                    }
                    cells[(y * depth + z) * width + x] = index;
                }
            }
        }

        Map<Integer, String> entities = new HashMap<>();
        for (BlockEntityData be : schematic.blockEntities()) {
            // Block entities outside the bounds are dropped, since they have no cell to be keyed
            // by.
            if (be.x() < 0 || be.x() >= width || be.y() < 0
                    || be.y() >= height || be.z() < 0 || be.z() >= depth) continue;
            // Each entity is keyed by the same cell index as its block, and its value is the tag's
            // string form, which fromData parses back with TagParser.
            entities.put((be.y() * depth + be.z()) * width + be.x(), be.nbt().toString());
        }
        return new BlueprintData(schematic.name, schematic.author, width, height,
                depth, palette.toArray(String[]::new), cells, entities);
    }

    /** A BuildPrint schematic built from what another mod read. */
    static Schematic fromData(BlueprintData data) throws IOException {
        Schematic schematic = new Schematic(data.width(), data.height(), data.length());
        schematic.name = data.name();
        schematic.author = data.author();

        BlockStateRef[] palette = new BlockStateRef[data.palette().length];
        for (int i = 0; i < palette.length; i++) {
            try {
                // A bad spec becomes an IOException that names it, so the whole read fails instead
                // of producing a schematic with a missing state.
                palette[i] = BlockStateRef.parse(data.palette()[i]);
            } catch (RuntimeException bad) {
                throw new IOException("bad block state \"" + data.palette()[i] + "\"", bad);
            }
        }

        SchematicBlocks blocks = schematic.blocks();
        int[] cells = data.blocks();
        for (int y = 0; y < data.height(); y++) {
            for (int z = 0; z < data.length(); z++) {
                for (int x = 0; x < data.width(); x++) {
                    int index = cells[data.index(x, y, z)];
                    // Out-of-range and air cells are left unset.
                    if (index < 0 || index >= palette.length || palette[index].isAir()) continue;
                    blocks.set(x, y, z, palette[index]);
                }
            }
        }
        for (Map.Entry<Integer, String> be : data.blockEntities().entrySet()) {
            int index = be.getKey();
            // Keys that fall outside the cell array are skipped, not reported as errors.
            if (index < 0 || index >= cells.length) continue;
            // These three lines undo the x, z, y layout that toData writes; for a width of 4 and a
            // length of 3, index 33 gives x = 33 % 4 = 1, z = 33 / 4 % 3 = 2 and y = 33 / 12 = 2.
            int x = index % data.width();
            int z = index / data.width() % data.length();
            int y = index / (data.width() * data.length());
            try {
                // Any failure to parse the tag, or to add the entity, becomes an IOException that
                // carries the cell coordinates.
                CompoundTag nbt = TagParser.parseCompoundFully(be.getValue());
                schematic.blockEntities().add(new BlockEntityData(x, y, z, nbt));
            } catch (Exception bad) {
                throw new IOException("bad block entity data at " + x + "," + y + "," + z, bad);
            }
        }
        schematic.liftVoids();
        return schematic;
    }

    /**
     * Presents a mod's BlueprintFormat as the SchematicFormat the registry works with, passing the
     * id and canWrite straight through.
     */
    private record Adapter(BlueprintFormat format) implements SchematicFormat {
        @Override
        public String id() {
            return format.id();
        }

        @Override
        public boolean matches(String fileName) {
            // Both the file name and each extension are lowercased, so "Fort.SCHEM" matches the
            // extension "schem".
            String name = fileName.toLowerCase(Locale.ROOT);
            for (String extension : format.extensions()) {
                if (name.endsWith("." + extension.toLowerCase(Locale.ROOT))) return true;
            }
            return false;
        }

        @Override
        public boolean canWrite() {
            return format.canWrite();
        }

        @Override
        public Schematic read(InputStream in) throws IOException {
            BlueprintData data = format.read(in);
            // A format that returns null is treated as a failed read, not as an empty schematic.
            if (data == null) throw new IOException(format.id() + " read nothing");
            return BuildprintFormats.fromData(data);
        }

        @Override
        public void write(Schematic schematic, OutputStream out) throws IOException {
            format.write(BuildprintFormats.toData(schematic), out);
        }
    }
}
