package com.brivezo.client.render;

import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.Placement;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.PlacementTransform;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.model.BlockEntityData;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.telrario.common.ghost.GhostCells;
import com.telrario.common.ghost.GhostSource;
import com.telrario.common.ghost.GhostStyle;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

/**
 * Adapts one {@link LoadedSchematic} to the shared {@link GhostSource} contract the renderer
 * consumes. Uses the schematic's {@link SchematicDiff} from {@code DiffCache} and exposes the
 * schematic's placement, styling, and per-section cell data.
 */
final class SchematicGhostSource implements GhostSource {

    /**
     * Package-private so the owner of these sources can reach the schematic it adapts.
     */
    final LoadedSchematic loaded;
    private final String id;
    private GhostStyle style;
    private SchematicDiff diff;
    private BlockPos origin;

    SchematicGhostSource(LoadedSchematic loaded) {
        this.loaded = loaded;
        this.id = "buildprint:" + loaded.id();
    }

    /** Sets this frame's style. */
    void newFrame(GhostStyle style) {
        // Must run before style() or faceCulling() is used, since style starts as null.
        this.style = style;
        this.diff = null; // re-resolve DiffCache lazily once per frame
    }

    private SchematicDiff diff() {
        if (diff == null) diff = DiffCache.get(loaded);
        return diff;
    }

    @Override public String id() { return id; }
    @Override public boolean visible() { return loaded.isVisible(); }

    // Changes when either the placement shape (shapeVersion, high 32 bits) or the view state
    // (viewVersion, low 32 bits) changes.
    @Override public long version() {
        // The cast comes before the shift, because an int shifted by 32 would not move. The mask
        // stops a negative viewVersion from sign-extending over the high half: -1 only sets the
        // low 32 bits.
        return ((long) loaded.placement().shapeVersion() << 32) | (loaded.viewVersion() & 0xffffffffL);
    }

    // Reuses one BlockPos until the placement actually moves.
    @Override
    public BlockPos origin() {
        Placement p = loaded.placement();
        BlockPos o = origin;
        // BlockPos is immutable, so one instance is kept and rebuilt only when a coordinate
        // differs.
        if (o == null || o.getX() != p.originX || o.getY() != p.originY || o.getZ() != p.originZ) {
            o = origin = new BlockPos(p.originX, p.originY, p.originZ);
        }
        return o;
    }

    @Override
    public Rotation rotation() {
        return switch (loaded.placement().rotation) {
            case NONE -> Rotation.NONE;
            case CW_90 -> Rotation.CLOCKWISE_90;
            case CW_180 -> Rotation.CLOCKWISE_180;
            // A clockwise turn of 270 degrees is the same as a counterclockwise quarter turn.
            case CW_270 -> Rotation.COUNTERCLOCKWISE_90;
        };
    }

    @Override
    public Mirror mirror() {
        return PlacementTransform.vanillaMirror(loaded.placement().flipped);
    }

    @Override public int width() { return loaded.schematic().blocks().width; }
    @Override public int height() { return loaded.schematic().blocks().height; }
    @Override public int length() { return loaded.schematic().blocks().length; }

    @Override
    public void forEachSection(SectionVisitor visitor) {
        // A show mode that draws no ghost exposes no sections.
        if (!loaded.showKinds().drawsGhost()) return;
        // When a Y slice is active, only visit sections overlapping
        // [sliceLevel, sliceLevel + sliceThickness). X/Z slices depend on the placement transform
        // and are filtered per block in the cells snapshot instead.
        boolean ySlice = loaded.sliceEnabled() && loaded.sliceAxis() == SliceAxis.Y;
        int lo = loaded.sliceLevel(), hi = lo + loaded.sliceThickness();
        loaded.schematic().blocks().forEachSection((sx, sy, sz, s) -> {
            if (ySlice) {
                // A section spans y0 to y0 + 15. For example, with lo 20 and hi 23, section 0 (0
                // to 15) is skipped and section 1 (16 to 31) is visited.
                int y0 = sy << 4;
                if (hi <= y0 || lo >= y0 + 16) return; // section outside the sliced Y band
            }
            visitor.section(sx, sy, sz);
        });
    }

    @Override
    public GhostCells snapshot(int sxIdx, int syIdx, int szIdx) {
        // Show mode draws no ghost: nothing for this section.
        if (!loaded.showKinds().drawsGhost()) return null;
        SchematicBlocks blocks = loaded.schematic().blocks();
        // Uses the diff cached for this frame, so every section sees the same diff.
        SectionSnapshot snap = new SectionSnapshot(blocks, diff(), sxIdx, syIdx, szIdx);
        if (snap.centre() == null) return null; // all air -> skip
        int lo = loaded.sliceLevel();
        // The upper slice bound is exclusive, matching the Y section filter above.
        return new SchematicGhostCells(snap, loaded.showKinds(), loaded.materialFocus(),
                loaded.sliceEnabled(), loaded.sliceAxis(), lo, lo + loaded.sliceThickness(),
                rotation(), mirror(), blockEntitiesIn(sxIdx, syIdx, szIdx));
    }

    // Block-entity NBT for the section being snapshotted. Indexed by section on first use (and rebuilt
    // if the schematic or its block-entity count changes), so snapshot() looks up its section's few
    // entities rather than scanning every block entity in the whole schematic.
    private Map<Long, Map<Long, CompoundTag>> beIndex = Map.of();
    private Schematic beIndexFor;
    private int beIndexSize = -1;

    private Map<Long, CompoundTag> blockEntitiesIn(int sx, int sy, int sz) {
        Schematic schem = loaded.schematic();
        List<BlockEntityData> all = schem.blockEntities();
        // The index is rebuilt only when the schematic instance or its block-entity count differs.
        if (schem != beIndexFor || all.size() != beIndexSize) { // first use, or the data changed
            Map<Long, Map<Long, CompoundTag>> bySection = new HashMap<>();
            for (BlockEntityData be : all) {
                if (be.nbt() == null) continue; // nothing to render
                // The arithmetic shift floors negative coordinates, for example -1 >> 4 = -1, so
                // keys line up with section indices.
                bySection.computeIfAbsent(SectionPos.asLong(be.x() >> 4, be.y() >> 4, be.z() >> 4),
                        k -> new HashMap<>()).put(BlockPos.asLong(be.x(), be.y(), be.z()), be.nbt());
            }
            beIndex = bySection;
            beIndexFor = schem;
            beIndexSize = all.size();
        }
        // Sections without entities get a shared empty map, which the cells check first.
        return beIndex.getOrDefault(SectionPos.asLong(sx, sy, sz), Map.of());
    }

    @Override
    public long generation() {
        // Returns before touching diff(), so no DiffCache lookup happens while hidden.
        if (!loaded.showKinds().drawsGhost()) return 0L; // never changes while hidden
        return diff().generation();
    }

    @Override
    public long sectionGeneration(int sx, int sy, int sz) {
        // Unlike generation(), this does not check the show mode.
        return diff().sectionGhostGeneration(sx, sy, sz);
    }

    @Override public GhostStyle style() { return style; }

    // Follows the style's occlusion-culling setting.
    @Override public boolean faceCulling() { return style.occlusionCulling(); }

    @Override
    public BoundingBox bounds() {
        // Box covering the placed ghost in world coordinates.
        var wb = DiffScanner.worldBounds(loaded);
        // World-space box of the placed schematic, in whatever orientation the placement gives it.
        return new BoundingBox(wb.minX(), wb.minY(), wb.minZ(), wb.maxX(), wb.maxY(), wb.maxZ());
    }
}
