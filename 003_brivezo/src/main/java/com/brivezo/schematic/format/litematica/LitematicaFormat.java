/*
 * Converts between Litematica files and the sparse Schematic model in both directions. read
 * validates each region, widens one global bounding box across all of them, then decodes each
 * region's packed palette indices into a Schematic whose origin is that box's minimum corner,
 * followed by its block entities and entities. write and writeRegions share buildMetadata and
 * buildRegionTag: write emits the whole schematic as one region at offset zero, while writeRegions
 * emits one region per capture box at its own offset. buildRegionTag puts air at palette index 0,
 * so every cell never explicitly set stays air after packing.
 */
package com.brivezo.schematic.format.litematica;

import com.brivezo.schematic.capture.CaptureRegion;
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
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.StringTag;

/**
 * Litematica {@code .litematic}. A root with a {@code Version}, a {@code MinecraftDataVersion}, a {@code Regions}
 * compound (each a sub-volume with a {@code Position} corner, a signed {@code Size}, its own palette/state array,
 * tile entities and entities), and a {@code Metadata} block.
 *
 * <p>The whole schematic is decoded into a sparse {@link Schematic}: air is skipped, void cells are only placed where
 * nothing else landed, and the origin becomes the global region corner. On write a single region named
 * {@value #REGION_NAME} is emitted from the sparse section storage.</p>
 */
public class LitematicaFormat implements SchematicFormat {

    /**
     * Key of the only region that write produces.
     */
    private static final String REGION_NAME = "BuildPrint";
    private static final int LITEMATIC_VERSION = 6;
    /** The {@code MinecraftDataVersion} stamped on output. */
    private static final int MINECRAFT_DATA_VERSION = 4903;

    @Override public String id() { return "litematica"; }

    @Override
    public boolean matches(String fileName) {
        // Locale.ROOT keeps the lowercasing independent of the default locale, so the extension
        // test behaves the same everywhere.
        return fileName.toLowerCase(Locale.ROOT).endsWith(".litematic");
    }

    @Override public boolean canWrite() { return true; }

    @Override
    public Schematic read(InputStream in) throws IOException {
        CompoundTag root = NbtFiles.readRoot(in);
        // Regions is the only required key; every other missing field falls back to a default
        // below.
        CompoundTag regions = Nbt.getCompound(root, "Regions").orElseThrow(() -> new IOException("Not a litematic: missing Regions"));

        List<Region> parsed = new ArrayList<>();
        // The global bounds start at the opposite extremes so the first usable region sets them
        // outright.
        int gMinX = Integer.MAX_VALUE, gMinY = Integer.MAX_VALUE, gMinZ = Integer.MAX_VALUE;
        int gMaxX = Integer.MIN_VALUE, gMaxY = Integer.MIN_VALUE, gMaxZ = Integer.MIN_VALUE;

        for (String regionName : Nbt.keySet(regions)) {
            CompoundTag r = Nbt.getCompound(regions, regionName).orElse(null);
            if (r == null) continue;
            CompoundTag pos = Nbt.getCompound(r, "Position").orElse(new CompoundTag());
            CompoundTag size = Nbt.getCompound(r, "Size").orElse(new CompoundTag());

            int px = Nbt.getInt(pos, "x").orElse(0), py = Nbt.getInt(pos, "y").orElse(0), pz = Nbt.getInt(pos, "z").orElse(0);
            int sx = Nbt.getInt(size, "x").orElse(0), sy = Nbt.getInt(size, "y").orElse(0), sz = Nbt.getInt(size, "z").orElse(0);
            // A zero extent on any axis drops the region before it can widen the global bounds.
            if (sx == 0 || sy == 0 || sz == 0) continue;

            // A negative size means the region runs from Position toward lower coordinates: px=10,
            // sx=3 gives 10..12, while px=10, sx=-3 gives 8..10.
            int minX = sx > 0 ? px : px + sx + 1, maxX = sx > 0 ? px + sx - 1 : px;
            int minY = sy > 0 ? py : py + sy + 1, maxY = sy > 0 ? py + sy - 1 : py;
            int minZ = sz > 0 ? pz : pz + sz + 1, maxZ = sz > 0 ? pz + sz - 1 : pz;
            gMinX = Math.min(gMinX, minX); gMaxX = Math.max(gMaxX, maxX);
            gMinY = Math.min(gMinY, minY); gMaxY = Math.max(gMaxY, maxY);
            gMinZ = Math.min(gMinZ, minZ); gMaxZ = Math.max(gMaxZ, maxZ);

            List<BlockStateRef> palette = readPalette(Nbt.getList(r, "BlockStatePalette").orElse(new ListTag()));
            long[] states = Nbt.getLongArray(r, "BlockStates").orElse(new long[0]);
            int absX = Math.abs(sx), absY = Math.abs(sy), absZ = Math.abs(sz);
            // Math.abs(Integer.MIN_VALUE) stays negative, so this is the only way a size can reach
            // this throw.
            if (absX < 0 || absY < 0 || absZ < 0) throw new IOException("Litematic region " + regionName + " has an invalid size");
            long volume = (long) absX * absY * absZ;
            // The volume is computed as a long so the product cannot wrap; it must fit an int
            // because the bit array's size and indices are ints.
            if (volume > Integer.MAX_VALUE) throw new IOException("Litematic region " + regionName + " is too large: " + volume + " cells");
            // The bounds were already widened above, so a region skipped here for empty states or
            // palette still enlarges the schematic.
            if (volume <= 0 || states.length == 0 || palette.isEmpty()) continue;

            // Bits per entry follow the palette size with a floor of 2: a 5-entry palette needs 3
            // bits, and a 2-entry palette needs 1 bit, which is raised to 2.
            int bits = Math.max(2, computeBitsFor(palette.size()));
            // Entries are packed densely and may straddle longs, so this is a plain ceiling
            // division: 10 cells at 3 bits is 30 bits, which needs one long.
            long requiredLongs = (volume * bits + 63L) / 64L;
            // Rejecting a short array here means getAt can never index past the backing longs for
            // any cell below volume.
            if (states.length < requiredLongs) {
                throw new IOException("Litematic region " + regionName + " has " + states.length
                        + " state longs, expected " + requiredLongs);
            }
            LitematicaBitArray arr = new LitematicaBitArray(bits, (int) volume, states);
            parsed.add(new Region(px, py, pz, sx, sy, sz, absX, absY, absZ, palette, arr,
                    Nbt.getList(r, "TileEntities").orElse(new ListTag()), Nbt.getList(r, "Entities").orElse(new ListTag())));
        }
        if (parsed.isEmpty()) throw new IOException("Litematic has no usable regions");

        // Bounds are inclusive, hence the +1: a region covering x 8..10 gives a width of 3.
        Schematic s = new Schematic(gMaxX - gMinX + 1, gMaxY - gMinY + 1, gMaxZ - gMinZ + 1);
        // Metadata is optional, and missing strings become empty; created is changed only when
        // TimeCreated is present.
        Nbt.getCompound(root, "Metadata").ifPresent(md -> {
            s.name = Nbt.getString(md, "Name").orElse("");
            s.author = Nbt.getString(md, "Author").orElse("");
            s.description = Nbt.getString(md, "Description").orElse("");
            Nbt.getLong(md, "TimeCreated").ifPresent(created -> s.created = created);
            s.ownerData = Nbt.getString(md, "BuildprintOwnerData").orElse("");
            ListTag tags = Nbt.getList(md, "Tags").orElse(new ListTag());
            for (int i = 0; i < tags.size(); i++) {
                // Blank or non-string tag entries are dropped.
                Nbt.getString(tags, i).filter(tag -> !tag.isBlank()).ifPresent(s.tags::add);
            }
        });

        // Decoding needs the final global minimum, so it runs in this second pass rather than
        // inside the parsing loop.
        for (Region r : parsed) {
            int rMinX = r.sx > 0 ? r.px : r.px + r.sx + 1;
            int rMinY = r.sy > 0 ? r.py : r.py + r.sy + 1;
            int rMinZ = r.sz > 0 ? r.pz : r.pz + r.sz + 1;
            for (int y = 0; y < r.absY; y++) {
                for (int z = 0; z < r.absZ; z++) {
                    for (int x = 0; x < r.absX; x++) {
                        // x varies fastest, then z, then y: with absX=4 and absZ=3, the cell x=1,
                        // z=2, y=1 is at 12+8+1=21.
                        int idx = y * r.absX * r.absZ + z * r.absX + x;
                        int paletteIndex = r.arr.getAt(idx);
                        // The bit width can hold values above the palette size, for example 2 bits
                        // and 3 entries allows 3, so a stored index can still be out of range.
                        if (paletteIndex >= r.palette.size()) {
                            throw new IOException("Litematic palette index " + paletteIndex + " out of range " + r.palette.size());
                        }
                        BlockStateRef st = r.palette.get(paletteIndex);
                        // Air is never written, which keeps the schematic sparse and leaves
                        // earlier regions' blocks untouched.
                        if (st.isAir()) continue;
                        // A void cell fills only a cell that is still air, whereas a real block
                        // from a later region is set unconditionally and replaces an earlier void.
                        if (st.isVoid()) {
                            if (s.blocks().get(rMinX + x - gMinX, rMinY + y - gMinY, rMinZ + z - gMinZ).isAir()) {
                                s.blocks().set(rMinX + x - gMinX, rMinY + y - gMinY, rMinZ + z - gMinZ, st);
                            }
                            continue;
                        }
                        s.blocks().set(rMinX + x - gMinX, rMinY + y - gMinY, rMinZ + z - gMinZ, st);
                    }
                }
            }
            // Block entities and entities are converted with this region's own corner, so each
            // lands where its blocks did.
            readBlockEntities(s, r, rMinX, rMinY, rMinZ, gMinX, gMinY, gMinZ);
            readEntities(s, r, rMinX, rMinY, rMinZ, gMinX, gMinY, gMinZ);
        }
        return s;
    }

    @Override
    public void write(Schematic s, OutputStream out) throws IOException {
        int w = s.width(), h = s.height(), l = s.length();
        CompoundTag root = new CompoundTag();
        root.putInt("Version", LITEMATIC_VERSION);
        root.putInt("MinecraftDataVersion", MINECRAFT_DATA_VERSION);
        // One region, so RegionCount is 1 and the total volume is the full box.
        root.put("Metadata", buildMetadata(s, w, h, l, 1, s.blockCount(), (long) w * h * l));

        CompoundTag regions = new CompoundTag();
        regions.put(REGION_NAME, buildRegionTag(s, 0, 0, 0));
        root.put("Regions", regions);

        NbtIo.writeCompressed(root, out);
    }

    /**
     * Write a litematic with one named sub-volume per capture region (preserving each one's region name and
     * its world-origin offset); the enclosing size is the whole assembled schematic's bounds.
     */
    public void writeRegions(Schematic meta, List<CaptureRegion> regions, OutputStream out) throws IOException {
        // The totals are summed as longs across all boxes, and buildMetadata narrows them to int
        // when it stores them.
        long totalBlocks = 0, totalVolume = 0;
        for (CaptureRegion r : regions) { totalBlocks += r.box().blockCount(); totalVolume += r.box().volume(); }

        CompoundTag root = new CompoundTag();
        root.putInt("Version", LITEMATIC_VERSION);
        root.putInt("MinecraftDataVersion", MINECRAFT_DATA_VERSION);
        // Math.max keeps RegionCount at 1 or more even when the list is empty.
        root.put("Metadata", buildMetadata(meta, meta.width(), meta.height(), meta.length(),
                Math.max(1, regions.size()), totalBlocks, totalVolume));
        CompoundTag regionsTag = new CompoundTag();
        for (CaptureRegion r : regions) {
            // Region names are compound keys, so a later region with the same name replaces the
            // earlier one.
            regionsTag.put(r.name(), buildRegionTag(r.box(), r.offX(), r.offY(), r.offZ()));
        }
        root.put("Regions", regionsTag);

        NbtIo.writeCompressed(root, out);
    }

    private record Region(int px, int py, int pz, int sx, int sy, int sz, int absX, int absY, int absZ,
                          List<BlockStateRef> palette, LitematicaBitArray arr, ListTag tileEntities, ListTag entities) {}

    // ---- read helpers ----

    /** Tile entity coordinates are relative to the region's minimum corner. */
    private static void readBlockEntities(Schematic s, Region r, int rMinX, int rMinY, int rMinZ,
                                          int gMinX, int gMinY, int gMinZ) {
        for (int i = 0; i < r.tileEntities.size(); i++) {
            CompoundTag t = Nbt.getCompound(r.tileEntities, i).orElse(null);
            // Entries that are not compounds, or that have no id, are skipped.
            if (t == null || Nbt.getString(t, "id").isEmpty()) continue;
            int lx = Nbt.getInt(t, "x").orElse(0), ly = Nbt.getInt(t, "y").orElse(0), lz = Nbt.getInt(t, "z").orElse(0);
            // The stored position is relative to the global minimum, and the source tag is kept
            // whole, including its own x, y and z.
            s.blockEntities().add(new BlockEntityData(rMinX + lx - gMinX, rMinY + ly - gMinY, rMinZ + lz - gMinZ, t));
        }
    }

    /** Entity positions are relative to the region's {@code Position} corner. */
    private static void readEntities(Schematic s, Region r, int rMinX, int rMinY, int rMinZ,
                                     int gMinX, int gMinY, int gMinZ) {
        for (int i = 0; i < r.entities.size(); i++) {
            CompoundTag t = Nbt.getCompound(r.entities, i).orElse(null);
            if (t == null || Nbt.getString(t, "id").isEmpty()) continue;
            ListTag pos = Nbt.getList(t, "Pos").orElse(new ListTag());
            ListTag rot = Nbt.getList(t, "Rotation").orElse(new ListTag());
            // Entities with fewer than three Pos components are dropped, while missing rotation
            // values default to 0.
            if (pos.size() < 3) continue;
            double ex = Nbt.getDouble(pos, 0).orElse(0.0), ey = Nbt.getDouble(pos, 1).orElse(0.0), ez = Nbt.getDouble(pos, 2).orElse(0.0);
            float yaw = rot.size() >= 1 ? Nbt.getFloat(rot, 0).orElse(0.0F) : 0.0F;
            float pitch = rot.size() >= 2 ? Nbt.getFloat(rot, 1).orElse(0.0F) : 0.0F;
            // For example, px=10, ex=1.5 and gMinX=8 give an x of 3.5 in schematic space.
            s.entities().add(new EntityData(r.px + ex - gMinX, r.py + ey - gMinY, r.pz + ez - gMinZ, yaw, pitch, t));
        }
    }

    // ---- shared write helpers ----

    private static CompoundTag buildMetadata(Schematic meta, int encW, int encH, int encL,
                                             int regionCount, long totalBlocks, long totalVolume) {
        long now = System.currentTimeMillis();
        // A positive creation time is preserved; otherwise both timestamps are set to the current
        // time.
        long created = meta.created > 0 ? meta.created : now;
        CompoundTag md = new CompoundTag();
        md.putString("Name", meta.name == null ? "" : meta.name);
        md.putString("Author", meta.author == null ? "" : meta.author);
        md.putString("Description", meta.description == null ? "" : meta.description);
        md.putLong("TimeCreated", created);
        md.putLong("TimeModified", now);
        md.putInt("RegionCount", regionCount);
        // The counts are narrowed to int without a range check.
        md.putInt("TotalBlocks", (int) totalBlocks);
        md.putInt("TotalVolume", (int) totalVolume);
        md.put("EnclosingSize", buildVec(encW, encH, encL));
        // BuildprintOwnerData is written only when it is non-empty, which matches how read treats
        // an absent key as an empty string.
        if (meta.ownerData != null && !meta.ownerData.isEmpty()) md.putString("BuildprintOwnerData", meta.ownerData);
        // If every tag is blank, an empty Tags list is still written.
        if (!meta.tags.isEmpty()) {
            ListTag tags = new ListTag();
            for (String tag : meta.tags) if (tag != null && !tag.isBlank()) tags.add(tags.size(), StringTag.valueOf(tag));
            md.put("Tags", tags);
        }
        return md;
    }

    /** Encode one sub-volume at the given world-origin offset as a litematica region compound. */
    private static CompoundTag buildRegionTag(Schematic box, int posX, int posY, int posZ) throws IOException {
        int w = box.width(), h = box.height(), l = box.length();
        long volume = (long) w * h * l;
        // Cell indices and the bit array size are ints, so larger boxes are refused before any
        // allocation.
        if (volume > Integer.MAX_VALUE) throw new IOException("a region of " + volume + " cells doesn't fit in the format");

        List<BlockStateRef> palette = new ArrayList<>();
        Map<BlockStateRef, Integer> inverse = new HashMap<>();
        // Air is pinned to index 0, because the freshly zeroed bit array then decodes as air
        // everywhere; void takes index 1 only when loose cells exist.
        palette.add(BlockStateRef.AIR); inverse.put(BlockStateRef.AIR, 0);
        if (box.hasLoose()) { palette.add(BlockStateRef.VOID); inverse.put(BlockStateRef.VOID, 1); }
        // The first pass collects every distinct state from all sections into the region palette;
        // computeIfAbsent keeps each state's first index, so duplicates across sections collapse.
        box.blocks().forEachSection((sx, sy, sz, section) ->
                section.forEachState((state, count) -> inverse.computeIfAbsent(state, k -> { palette.add(k); return palette.size() - 1; })));

        // The bit width is fixed by the complete palette, which is why the palette pass must
        // finish before the array is allocated.
        int bits = Math.max(2, computeBitsFor(palette.size()));
        LitematicaBitArray arr = new LitematicaBitArray(bits, (int) volume);
        box.blocks().forEachSection((sx, sy, sz, section) -> {
            List<BlockStateRef> own = section.paletteView();
            int[] toRegion = new int[own.size()];
            // Each section's local palette is mapped to region indices; a state missing from the
            // region palette falls back to 0, which is air.
            for (int i = 0; i < toRegion.length; i++) toRegion[i] = inverse.getOrDefault(own.get(i), 0);
            // Sections are 16 blocks on a side, so a section coordinate shifted left by 4 gives
            // its base block coordinate.
            final int baseX = sx << 4, baseY = sy << 4, baseZ = sz << 4;
            section.forEachNonAirIndex((cell, index) -> {
                // Within a section, x is in the low 4 bits, z in the next 4 and y above them: cell
                // 291 (0x123) gives x=3, z=2, y=1.
                int x = baseX + (cell & 15), y = baseY + (cell >> 8), z = baseZ + ((cell >> 4) & 15);
                // This uses the same y-z-x ordering that read decodes.
                arr.setAt(y * w * l + z * w + x, toRegion[index]);
            });
        });
        int voidIndex = inverse.getOrDefault(BlockStateRef.VOID, 0);
        // Loose cells are written after the sections, so at a shared position they overwrite any
        // state already stored there.
        box.forEachLoose((x, y, z) -> arr.setAt(y * w * l + z * w + x, voidIndex));

        CompoundTag region = new CompoundTag();
        region.put("Position", buildVec(posX, posY, posZ));
        region.put("Size", buildVec(w, h, l));
        region.put("BlockStatePalette", writePalette(palette));
        region.putLongArray("BlockStates", arr.backing());
        region.put("TileEntities", writeTileEntities(box));
        region.put("Entities", writeEntities(box));
        // Tick lists are always written empty.
        region.put("PendingBlockTicks", new ListTag());
        region.put("PendingFluidTicks", new ListTag());
        return region;
    }

    // ---- litematic-specific codec ----

    private static CompoundTag buildVec(int x, int y, int z) {
        CompoundTag v = new CompoundTag();
        v.putInt("x", x); v.putInt("y", y); v.putInt("z", z);
        return v;
    }

    private static ListTag writePalette(List<BlockStateRef> palette) {
        ListTag list = new ListTag();
        for (BlockStateRef st : palette) {
            CompoundTag t = new CompoundTag();
            t.putString("Name", st.id());
            // Properties is omitted for a state with no properties.
            if (!st.properties().isEmpty()) {
                CompoundTag props = new CompoundTag();
                for (Map.Entry<String, String> e : st.properties().entrySet()) props.putString(e.getKey(), e.getValue());
                t.put("Properties", props);
            }
            list.add(list.size(), t);
        }
        return list;
    }

    private static ListTag writeTileEntities(Schematic s) {
        ListTag list = new ListTag();
        for (BlockEntityData be : s.blockEntities()) {
            // Copying keeps the schematic's own tag free of the x, y and z keys added below.
            CompoundTag t = be.nbt().copy();
            // The coordinates are schematic-relative, which read interprets relative to the
            // region's minimum corner.
            t.putInt("x", be.x()); t.putInt("y", be.y()); t.putInt("z", be.z());
            list.add(list.size(), t);
        }
        return list;
    }

    private static ListTag writeEntities(Schematic s) {
        ListTag list = new ListTag();
        for (EntityData e : s.entities()) {
            CompoundTag t = e.nbt().copy();
            ListTag pos = new ListTag();
            // Pos holds three doubles and Rotation holds yaw then pitch, which is the order
            // readEntities expects.
            pos.add(pos.size(), DoubleTag.valueOf(e.x())); pos.add(pos.size(), DoubleTag.valueOf(e.y())); pos.add(pos.size(), DoubleTag.valueOf(e.z()));
            t.put("Pos", pos);
            ListTag rot = new ListTag();
            rot.add(rot.size(), FloatTag.valueOf(e.yaw())); rot.add(rot.size(), FloatTag.valueOf(e.pitch()));
            t.put("Rotation", rot);
            list.add(list.size(), t);
        }
        return list;
    }

    private static List<BlockStateRef> readPalette(ListTag list) {
        List<BlockStateRef> palette = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entry = Nbt.getCompound(list, i).orElse(null);
            // An entry that is not a compound becomes air rather than being skipped, so later
            // entries keep their indices.
            if (entry == null) { palette.add(BlockStateRef.AIR); continue; }
            palette.add(NbtFiles.blockState(entry));
        }
        return palette;
    }

    /** {@code ceil(log2(paletteSize))}; callers apply litematica's 2-bit minimum. */
    private static int computeBitsFor(int paletteSize) {
        // For a palette of 4, the result is 32-nlz(3)=32-30=2; for 5, it is 32-nlz(4)=32-29=3; for
        // 1 or fewer, it is 0.
        if (paletteSize <= 1) return 0;
        return 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
    }
}
