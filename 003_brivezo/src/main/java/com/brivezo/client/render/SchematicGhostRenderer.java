package com.brivezo.client.render;

import com.brivezo.schematic.MaterialFocus;
import com.brivezo.schematic.ShowKinds;
import com.brivezo.schematic.SliceAxis;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.telrario.common.ghost.GhostCells;
import com.telrario.common.ghost.GhostPreview;
import com.telrario.common.ghost.GhostSource;
import com.telrario.common.ghost.GhostStyle;

import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.joml.Matrix4f;

/**
 * Thin facade over the shared {@link GhostPreview} engine for the schematic preview: it adapts a
 * bare {@link Schematic} to a {@link GhostSource} and hands that to the engine.
 */
public final class SchematicGhostRenderer {

    private SchematicGhostRenderer() {}

    /** The adapter is kept across calls and only replaced when a different schematic is shown. */
    private static Schematic lastSchematic;
    private static GhostSource lastSource;

    // Pure pass-throughs to the shared engine.
    public static void submitPreview(Minecraft mc, Schematic schem, SubmitNodeCollector submitNodeCollector, int alpha, Matrix4f view) {
        // updateSource may swap the cached adapter before the engine sees it.
        GhostPreview.submit(updateSource(schem), submitNodeCollector, alpha, view);
    }

    /** Immediate-mode variant that draws into a buffer source. */
    public static void drawPreview(Minecraft mc, Schematic schem, Object bufferSource, int alpha, Matrix4f view) {
        GhostPreview.draw(updateSource(schem), bufferSource, alpha, view);
    }

    public static boolean previewComplete(Schematic schem) {
        // Identity check against the last drawn schematic. Asking about another instance reports
        // incomplete rather than switching adapters.
        return schem != null && schem == lastSchematic && GhostPreview.complete(lastSource);
    }

    public static float previewProgress(Schematic schem) {
        // -1 means the schematic is not the one currently adapted.
        return schem != null && schem == lastSchematic ? GhostPreview.progress(lastSource) : -1f;
    }

    public static float[] previewBounds(Minecraft mc, Schematic schem) {
        // This also switches the adapter, so the bounds always match the schematic that is drawn
        // next.
        return GhostPreview.bounds(updateSource(schem));
    }

    private static GhostSource updateSource(Schematic schem) {
        // A null schematic clears the cache, and the engine then receives a null source.
        if (schem == null) {
            lastSchematic = null;
            lastSource = null;
        } else if (schem != lastSchematic) {
            lastSchematic = schem;
            lastSource = new PreviewSource(schem);
        }
        return lastSource;
    }

    /**
     * Adapts a bare schematic to the cell contract with no overlay: no diff, every kind shown, all
     * materials, no slice and no placement transform, at a fixed style.
     */
    private static final class PreviewSource implements GhostSource {
        private final Schematic schem;

        PreviewSource(Schematic schem) { this.schem = schem; }

        @Override public String id() { return "buildprint:preview"; }
        /**
         * Constant, because each schematic instance gets its own adapter and a new instance means
         * a new source.
         */
        @Override public long version() { return 0L; }
        @Override public BlockPos origin() { return BlockPos.ZERO; }
        @Override public int width() { return schem.blocks().width; }
        @Override public int height() { return schem.blocks().height; }
        @Override public int length() { return schem.blocks().length; }

        @Override
        public void forEachSection(SectionVisitor visitor) {
            schem.blocks().forEachSection((sx, sy, sz, s) -> visitor.section(sx, sy, sz));
        }

        @Override
        public GhostCells snapshot(int sxIdx, int syIdx, int szIdx) {
            SchematicBlocks blocks = schem.blocks();
            SectionSnapshot snap = new SectionSnapshot(blocks, null, sxIdx, syIdx, szIdx);
            // A section that is all air yields no cells.
            if (snap.centre() == null) return null; // all air -> no ghost
            // With applySlice false the 0, 0 slice bounds are never read. The empty map lets
            // blockEntity skip its lookup.
            return new SchematicGhostCells(snap, ShowKinds.EVERY, MaterialFocus.ALL, false, SliceAxis.Y,
                    0, 0, Rotation.NONE, Mirror.NONE, Map.of());
        }

        @Override public GhostStyle style() { return GhostStyle.of(100); }

        @Override
        public GhostSource.BlockAt previewBlocks() {
            SchematicBlocks blocks = schem.blocks();
            return (x, y, z) -> {
                BlockStateRef ref = blocks.get(x, y, z);
                // Both a missing cell and air count as no block.
                return (ref == null || ref.isAir()) ? null : BlockStateResolver.resolve(ref);
            };
        }

        @Override
        public BoundingBox bounds() {
            int[] b = schem.blocks().nonAirBounds();
            // Null when the schematic holds no non-air block. The array order is min x, y, z, then
            // max x, y, z.
            return b == null ? null : new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]);
        }
    }
}
