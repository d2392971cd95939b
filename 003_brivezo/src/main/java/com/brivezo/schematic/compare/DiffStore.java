/*
 * Saves each build's diff sections to a gzip file and reads them back. Files sit in a folder for
 * the current world, and each is named by a hash of the build's signature. save writes a header
 * (marker, format, signature, diff size), then a section count, then the coordinates and raw bytes
 * of each section. load accepts a file only if the whole header matches the live build, then
 * rebuilds the diff's aggregates and clears its dirty flag.
 */
package com.brivezo.schematic.compare;

import com.brivezo.Buildprint;
import com.brivezo.BuildprintPaths;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.telrario.common.world.CurrentWorld;
import com.telrario.common.world.WorldKeys;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Persists the diff cache across sessions, one file per loaded build, in the
 * current world's subdirectory of {@link com.brivezo.BuildprintPaths#diffs()}.
 *
 * A file is honoured only when the build's exact signature (source path,
 * placement, rotation, mirror, dimension and any block swaps) and the diff
 * dimensions match what was saved. The file name is derived from the
 * signature as well.
 */
public final class DiffStore {

    /**
     * load quietly ignores any file whose marker or format byte differs, so changing either value
     * orphans every existing file.
     */
    private static final int MAGIC = 0x42504446; // "BPDF"
    private static final int FORMAT = 1;

    private DiffStore() {}

    /** Deletes the saved file of a build. */
    public static void forget(LoadedSchematic loaded) {
        // Builds without a source path get no file, because both the signature and the file name
        // are built from that path.
        if (loaded.sourcePath() == null) return;
        try {
            Files.deleteIfExists(fileFor(loaded));
        } catch (IOException | RuntimeException ignored) {
            // Best effort; failures are ignored.
        }
    }

    public static void save(LoadedSchematic loaded, SchematicDiff diff) {
        if (loaded.sourcePath() == null) return;
        Path file = fileFor(loaded);
        try {
            Files.createDirectories(file.getParent());
            try (OutputStream raw = Files.newOutputStream(file);
                 DataOutputStream out = new DataOutputStream(
                         new GZIPOutputStream(new BufferedOutputStream(raw)))) {
                out.writeInt(MAGIC);
                out.writeByte(FORMAT);
                writeString(out, buildSignature(loaded));
                out.writeInt(diff.width());
                out.writeInt(diff.height());
                out.writeInt(diff.length());
                // Pre-count so the reader knows its section list up front.
                int[] count = {0};
                // The sections are counted in one pass before they are written in a second, so the
                // loader knows how many records to read.
                diff.forEachSection((sx, sy, sz, data) -> count[0]++);
                out.writeInt(count[0]);
                // The lambda cannot throw a checked IOException, so the first failure is stored
                // here, later sections are skipped, and the error is rethrown after the loop.
                IOException[] err = {null};
                diff.forEachSection((sx, sy, sz, data) -> {
                    if (err[0] != null) return;
                    try {
                        out.writeInt(sx);
                        out.writeInt(sy);
                        out.writeInt(sz);
                        // Each section's bytes are written with no length prefix; load reads back
                        // exactly 4096 bytes per section.
                        out.write(data);
                    } catch (IOException e) {
                        err[0] = e;
                    }
                });
                if (err[0] != null) throw err[0];
            }
        } catch (IOException e) {
            Buildprint.LOGGER.warn("Failed to save diff for {}", loaded.displayName(), e);
        }
    }

    public static void load(LoadedSchematic loaded, SchematicDiff diff) {
        if (loaded.sourcePath() == null) return;
        Path file = fileFor(loaded);
        if (!Files.exists(file)) return;
        try (InputStream raw = Files.newInputStream(file);
             DataInputStream in = new DataInputStream(
                     new GZIPInputStream(new BufferedInputStream(raw)))) {
            // On any header mismatch the method returns without error and leaves the diff as it
            // was.
            if (in.readInt() != MAGIC || in.readByte() != FORMAT) return;
            String savedSignature = readString(in);
            if (!savedSignature.equals(buildSignature(loaded))) return;
            int savedWidth = in.readInt();
            int savedHeight = in.readInt();
            int savedLength = in.readInt();
            if (savedWidth != diff.width() || savedHeight != diff.height()
                    || savedLength != diff.length()) return;
            int sectionCount = in.readInt();
            // All sections are buffered before any putSection call, so a truncated file that
            // throws partway through leaves the diff untouched.
            List<int[]> coords = new ArrayList<>();
            List<byte[]> sections = new ArrayList<>();
            for (int i = 0; i < sectionCount; i++) {
                int sx = in.readInt();
                int sy = in.readInt();
                int sz = in.readInt();
                byte[] data = new byte[4096];
                in.readFully(data);
                coords.add(new int[] {sx, sy, sz});
                sections.add(data);
            }
            for (int i = 0; i < coords.size(); i++) {
                int[] c = coords.get(i);
                diff.putSection(c[0], c[1], c[2], sections.get(i));
            }
            // Aggregates are rebuilt from the raw sections, then the dirty flag is cleared so the
            // data just read is not seen as modified.
            diff.recomputeAggregates();
            diff.clearDirty();
        } catch (IOException e) {
            Buildprint.LOGGER.warn("Failed to load diff for {}", loaded.displayName(), e);
        }
    }

    private static Path storeDir() {
        // Each world gets its own subfolder, so the same build in two worlds keeps separate files.
        String stem = WorldKeys.fileStem(CurrentWorld.key());
        return BuildprintPaths.diffs().resolve(stem);
    }

    private static String buildSignature(LoadedSchematic loaded) {
        Placement p = loaded.placement();
        // For example "/abs/b.schem|10,64,-5|CW_90|NONE|minecraft:overworld". A null dimension
        // appears as "null", and the swap part is added only when it is non-empty.
        String swaps = loaded.blockSwaps().signature();
        return loaded.sourcePath().toAbsolutePath()
                + "|" + p.originX + "," + p.originY + "," + p.originZ
                + "|" + p.rotation.name()
                + "|" + (p.flipped ? "LEFT_RIGHT" : "NONE")
                + "|" + loaded.dimension()
                + (swaps.isEmpty() ? "" : "|" + swaps);
    }

    private static Path fileFor(LoadedSchematic loaded) {
        // String hash spread by a multiplicative mix.
        long hash = buildSignature(loaded).hashCode() & 0xFFFFFFFFL;
        hash = hash * 0x9E3779B97F4A7C15L;
        return storeDir().resolve(Long.toHexString(hash) + ".bin");
    }

    private static void writeString(DataOutputStream out, String value) throws IOException {
        byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readString(DataInputStream in) throws IOException {
        int length = in.readInt();
        // Lengths outside 0 to 65536 are rejected before allocating, so a corrupt file cannot
        // request a huge array.
        if (length < 0 || length > 65536) throw new IOException("bad signature length " + length);
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
