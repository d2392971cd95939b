package com.brivezo.schematic.format;

import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.StandInRewrite;
import com.telrario.common.platform.Platform;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;

/**
 * The list of schematic formats and the choice of reader for a file: the
 * format the contents look like first, then the file name.
 */
public final class SchematicFormatRegistry {

    private static final List<SchematicFormat> FORMATS = new CopyOnWriteArrayList<>();

    private SchematicFormatRegistry() {}

    public static void register(SchematicFormat format) {
        FORMATS.add(format);
    }

    /** The reader claiming a file name, in registration order. */
    public static Optional<SchematicFormat> forFileName(String fileName) {
        return FORMATS.stream().filter(format -> format.matches(fileName)).findFirst();
    }

    /** Read any supported schematic file; the file is read once into memory and post-processed. */
    public static Schematic read(Path path) throws IOException {
        byte[] data = Files.readAllBytes(path);
        var reader = Optional.ofNullable(SchematicSniffer.extensionOf(data))
                .flatMap(extension -> forFileName("x." + extension))
                .or(() -> forFileName(path.getFileName().toString()))
                .filter(SchematicFormat::canRead)
                .orElseThrow(() -> new IOException("No reader for " + path.getFileName()));
        Schematic schematic = reader.read(new ByteArrayInputStream(data));
        LegacySignText.upgrade(schematic);
        schematic.liftVoids();
        schematic.settleLiquids();
        StandInRewrite.apply(schematic,
                SchematicFormatRegistry::modInstalled,
                SchematicFormatRegistry::takesProperty);
        return schematic;
    }

    /** Every registered reader. */
    public static List<SchematicFormat> all() {
        return List.copyOf(FORMATS);
    }

    /** Whether a mod is loaded; {@code false} when the platform check fails. */
    private static boolean modInstalled(String modId) {
        try {
            return Platform.isModLoaded(modId);
        } catch (Throwable t) {
            return false; // never take down the caller
        }
    }

    /**
     * Whether a block takes a property, for {@link StandInRewrite}. Unknown
     * blocks and failed lookups count as taking it.
     */
    private static boolean takesProperty(String blockId, String property) {
        try {
            Identifier blockKey = Identifier.tryParse(blockId);
            if (blockKey == null || !BuiltInRegistries.BLOCK.containsKey(blockKey)) return true; // unknown block: assume yes
            return BuiltInRegistries.BLOCK.getValue(blockKey).getStateDefinition().getProperty(property) != null;
        } catch (Throwable t) {
            return true; // never take down the caller
        }
    }
}
