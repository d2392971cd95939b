/*
 * Draws the visible world boxes and polylines through the game's gizmo system, inside a per-frame
 * gizmo collection that is fetched by method handle from LevelRenderer. Nothing is drawn while
 * IrisShim reports shaders, or when there is neither a box nor a line. AVAILABLE is false when no
 * collector method was found, and in that case draw() throws IllegalStateException once it has
 * anything to draw.
 */
package com.telrario.common.render;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.render.compat.IrisShim;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.util.List;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.gizmos.GizmoStyle;
import net.minecraft.gizmos.Gizmos;

final class GizmoBoxes {
    /**
     * The handle is looked up once, at class initialisation.
     */
    private static final MethodHandle PER_FRAME_GIZMOS = perFrameGizmosHandle();

    static final boolean AVAILABLE = PER_FRAME_GIZMOS != null;

    private GizmoBoxes() {}

    static void draw(LevelRenderer levelRenderer) {
        if (IrisShim.shadersActive()) {
            return;
        }
        List<WorldBoxes.Box> boxes = WorldBoxes.visible();
        boolean lines = WorldLines.any();
        if (boxes.isEmpty() && !lines) {
            return;
        }
        // Every gizmo is created inside the scope, before try-with-resources closes the
        // collection.
        try (var scope = perFrameGizmos(levelRenderer)) {
            for (var b : boxes) {
                if ((b.outlineArgb() >>> 24) == 0 && (b.fillArgb() >>> 24) == 0) {
                    continue;
                }
                // When all six faces are set (63), one cuboid gizmo carries both the stroke and
                // the fill; otherwise faces and edges are drawn one by one.
                if (b.faces() == 63) {
                    var g = Gizmos.cuboid(b.box(), GizmoStyle.strokeAndFill(b.outlineArgb(), b.width(), b.fillArgb()));
                    if (b.onTop()) {
                        g.setAlwaysOnTop();
                    }
                } else {
                    gizmoSides(b);
                }
            }
            if (lines) {
                for (var line : WorldLines.visible()) {
                    WorldLines.forEachSegment(line, (a, b) -> {
                        var g = Gizmos.line(a, b, line.argb(), line.width());
                        if (line.onTop()) {
                            g.setAlwaysOnTop();
                        }
                    });
                }
            }
        }
    }

    private static void gizmoSides(WorldBoxes.Box b) {
        var a = b.box();
        int f = b.faces();
        // Sides are filled only when the fill alpha is nonzero, and edges are drawn only when the
        // outline alpha is nonzero.
        if ((b.fillArgb() >>> 24) != 0) {
            var fill = GizmoStyle.fill(b.fillArgb());
            WorldBoxes.forEachSide(a, f, (p1, p2, p3, p4) -> {
                var g = Gizmos.rect(p1, p2, p3, p4, fill);
                if (b.onTop()) {
                    g.setAlwaysOnTop();
                }
            });
        }
        if ((b.outlineArgb() >>> 24) != 0) {
            WorldBoxes.forEachEdge(a, f, (from, to) -> {
                var g = Gizmos.line(from, to, b.outlineArgb(), b.width());
                if (b.onTop()) {
                    g.setAlwaysOnTop();
                }
            });
        }
    }

    private static MethodHandle perFrameGizmosHandle() {
        var type = MethodType.methodType(Gizmos.TemporaryCollection.class);
        // The two names are tried in order, and the first no-argument public method returning
        // TemporaryCollection wins.
        for (var name : new String[]{"collectPerFrameRenderThreadGizmos", "collectPerFrameGizmos"}) {
            try {
                return MethodHandles.publicLookup().findVirtual(LevelRenderer.class, name, type);
            } catch (ReflectiveOperationException ignored) {
                // try the next name
            }
        }
        TelraRioCommon.LOGGER.error(
                "No per-frame gizmo collector on this Minecraft; boxes and lines aren't drawn as gizmos");
        return null;
    }

    static Gizmos.TemporaryCollection perFrameGizmos(LevelRenderer levelRenderer) {
        if (PER_FRAME_GIZMOS == null) {
            throw new IllegalStateException("no per-frame gizmo collector");
        }
        try {
            return (Gizmos.TemporaryCollection) PER_FRAME_GIZMOS.invoke(levelRenderer);
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new IllegalStateException(t);
        }
    }
}
