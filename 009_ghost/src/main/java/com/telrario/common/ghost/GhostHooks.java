/*
 * Hooks ghost rendering into the shared world frame driver once: register attaches submit
 * collection, GPU drawing at two world stages, two post-draw passes and a box provider, and
 * onResourceReload forwards to GhostRenderer. The hooks call into GhostRenderer and GhostSubmits,
 * and the post draw and box provider read the ghosts listed in Ghosts.frame. The box provider
 * turns each visible ghost that has some alpha into an outlined, filled world box.
 */
package com.telrario.common.ghost;

import com.telrario.common.render.WorldBoxes;
import com.telrario.common.render.WorldRender;
import com.telrario.common.render.WorldStages;
import com.telrario.common.render.compat.IrisShim;
import com.telrario.common.render.compat.RenderPasses;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.AABB;

/**
 * One-time wiring of ghost rendering into the shared frame driver.
 */
public final class GhostHooks {
    private static final String BOXES = "telrario_ghost";
    /**
     * Guards register so repeated calls add no duplicate stage listeners or post draws; it is read
     * and set only inside the synchronized method.
     */
    private static boolean registered;

    /** Margin added around each ghost's box. */
    static final double BOX_GROW = 0.06;

    private GhostHooks() {}

    public static synchronized void register() {
        if (registered) {
            return;
        }
        // Set before any hook is added, so a second caller returns at once even if a later step
        // throws.
        registered = true;

        WorldRender.register();

        WorldStages.on(WorldStages.Stage.COLLECT_SUBMITS, c -> {
            // GhostSubmits is started for the frame before GhostRenderer.render runs; the timing
            // covers only the render call.
            GhostSubmits.startFrame();
            long t = Ghosts.startTimer();
            GhostRenderer.render(c);
            Ghosts.time("render.ghost.submit", t);
        });

        WorldStages.on(WorldStages.Stage.BEFORE_TRANSLUCENT, c -> {
            long t = Ghosts.startTimer();
            GhostRenderer.gpuRender(c);
            Ghosts.time("render.ghost.gpu", t);
        });

        // Only when render passes are available.
        WorldStages.on(WorldStages.Stage.AFTER_SOLID_FEATURES, c -> {
            if (RenderPasses.get() == null) {
                return;
            }
            long t = Ghosts.startTimer();
            GhostRenderer.gpuRender(c);
            Ghosts.time("render.ghost.gpu", t);
        });

        // With shaders active, ghosts are drawn again after compositing.
        WorldRender.postDraw(new WorldRender.PostDraw() {
            @Override
            public boolean active() {
                return IrisShim.shadersActive() && !Ghosts.frame.isEmpty();
            }

            @Override
            public void draw(WorldRender.Frame f) {
                GhostRenderer.drawAfterComposite(f.pass(), f.cam(), f.viewRotation(), f.frustum());
            }
        });

        // Pending ghost submits are prepared and then drawn in the frame's view.
        WorldRender.postDraw(new WorldRender.PostDraw() {
            @Override
            public boolean active() {
                return GhostSubmits.pending();
            }

            @Override
            public void prepare(WorldRender.Frame f) {
                GhostSubmits.prepare(f.view());
            }

            @Override
            public void draw(WorldRender.Frame f) {
                GhostSubmits.draw(f.pass(), f.view());
            }
        });

        WorldBoxes.provider(BOXES, GhostHooks::boxes);
    }

    public static void onResourceReload() {
        GhostRenderer.onResourceReload();
    }

    private static List<WorldBoxes.Box> boxes() {
        // The field is read once so the empty check and the loop use the same list even if
        // Ghosts.frame is reassigned meanwhile.
        List<Ghosts.Owned> frame = Ghosts.frame;
        if (frame.isEmpty()) {
            return List.of();
        }
        List<WorldBoxes.Box> out = new ArrayList<>();
        for (Ghosts.Owned o : frame) {
            GhostSource src = o.source();
            if (!src.visible()) {
                continue;
            }
            GhostStyle style = src.style();
            // Skipped when alpha is zero or below, or when both the outline and fill colours have
            // a zero alpha byte; && binds tighter than ||, so either condition alone skips.
            if (style.alpha() <= 0 || (style.outlineArgb() >>> 24) == 0 && (style.fillArgb() >>> 24) == 0) {
                continue;
            }
            BoundingBox wb = src.bounds();
            // +1: bounds are inclusive cell coordinates, blocks are unit cells.
            AABB box = new AABB(wb.minX(), wb.minY(), wb.minZ(),
                    wb.maxX() + 1, wb.maxY() + 1, wb.maxZ() + 1).inflate(BOX_GROW);
            // Example: bounds 0..2 on each axis give a box 0..3, grown to -0.06..3.06; the outline
            // width is fixed at 2.
            out.add(new WorldBoxes.Box(box, style.outlineArgb(), 2.0F, style.fillArgb()));
        }
        return out;
    }
}
