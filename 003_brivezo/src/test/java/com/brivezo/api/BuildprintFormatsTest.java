/*
 * Checks that a blueprint format registered by another mod is used when the schematic registry
 * reads a file. LineFormat turns a two-line text file into BlueprintData: a palette on the first
 * line and the SNBT of one block entity on the second. The test reads that file through
 * SchematicFormatRegistry.read and checks the block count, a block state property and the parsed
 * chest contents. A second, malformed file must fail with IOException.
 */
package com.brivezo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.brivezo.BuildprintTestAccess;
import com.brivezo.api.format.BlueprintData;
import com.brivezo.api.format.BlueprintFormat;
import com.brivezo.schematic.format.SchematicFormatRegistry;
import com.brivezo.schematic.model.Schematic;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BuildprintFormatsTest {
    @TempDir
    Path dir;

    /** Another mod's format: a palette line, then the SNBT of the block entity in the last cell. */
    private static final class LineFormat implements BlueprintFormat {
        @Override public String id() { return "lines"; }
        @Override public String label() { return "Lines"; }
        @Override public String[] extensions() { return new String[] {"bplines"}; }

        @Override
        public BlueprintData read(InputStream in) throws IOException {
            // The whole stream is decoded as UTF-8 and split on newlines: the first piece is the
            // palette, the second the SNBT.
            String[] lines = new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n");
            String[] palette = lines[0].split(";");
            // The build is palette.length wide and one high and deep, and cell i uses palette
            // entry i, so three palette entries make a row of three; the SNBT is attached to the
            // last cell's index.
            return new BlueprintData("Row", "mod", palette.length, 1, 1, palette,
                java.util.stream.IntStream.range(0, palette.length).toArray(), Map.of(palette.length - 1, lines[1]));
        }
    }

    /** BC-J14: a format another mod registers reads into the schematic model, its SNBT block entity parsed. */
    @Test
    void BC_J14_registeredFormatReadsThroughTheLibrary() throws IOException {
        BuildprintTestAccess.init();
        BuildprintFormats.register(new LineFormat());
        // The upper-case extension shows the lookup matches "bplines" regardless of case.
        Path file = dir.resolve("row.BPLINES");
        Files.writeString(file, "minecraft:air;minecraft:stone;minecraft:chest[facing=west]\n"
            + "{id:\"minecraft:chest\",Items:[{Slot:0b,id:\"minecraft:apple\",count:3}],Lock:'a b'}");

        Schematic s = SchematicFormatRegistry.read(file);
        // Three cells are read, but the air cell is not counted, so blockCount is 2.
        assertEquals(2, s.blockCount());
        assertEquals("west", s.blocks().get(2, 0, 0).properties().get("facing"));
        CompoundTag chest = s.blockEntityAt(2, 0, 0).nbt();
        // The count of 3 inside the Items list and the single-quoted Lock value 'a b' both come
        // out of the SNBT parse.
        assertEquals(3, chest.getListOrEmpty("Items").getCompoundOrEmpty(0).getIntOr("count", 0));
        assertEquals("a b", chest.getStringOr("Lock", ""));

        // An unclosed list in the SNBT must make read fail with IOException instead of returning a
        // partial schematic.
        Files.writeString(file, "minecraft:stone\n{id:\"minecraft:chest\",Items:[}");
        assertThrows(IOException.class, () -> SchematicFormatRegistry.read(file));
    }
}
