package com.brivezo.client.render;

import com.brivezo.client.contents.ContainerGlance;
import com.brivezo.client.debug.Profiler;
import com.telrario.common.render.WorldStages;

/**
 * Render backend: registers the mod's world overlays and hooks its
 * renderers into the world render stages.
 */
public final class RenderBackend262 implements SchematicRenderBackend {

    @Override
    public void init() {
        BuildprintGhosts.register();
        StatusOverlay.register();
        MissingOutlines.register();
        NextBlockHint.register();
        ExtraMarkerRenderer.register();
        // Editor gizmo.
        WorldStages.on(WorldStages.Stage.BEFORE_GIZMOS, c -> {
            // The profiler brackets only the gizmo call.
            final long t = Profiler.start();
            EditorGizmoRenderer.render(c.levelRenderer());
            Profiler.stop("render.gizmo.editor", t);
        });
        // Schematic entities, unless overlays are muted.
        WorldStages.on(WorldStages.Stage.COLLECT_SUBMITS, c -> {
            // The mute check comes before the profiler starts, so muted frames record no time.
            if (OverlayMute.muted()) return;
            final long t = Profiler.start();
            SchematicEntityRenderer.render(c);
            Profiler.stop("render.entities", t);
        });
        // Container contents glance, unless overlays are muted.
        WorldStages.on(WorldStages.Stage.COLLECT_SUBMITS, c -> {
            if (OverlayMute.muted()) return;
            final long t = Profiler.start();
            ContainerGlance.render(c);
            Profiler.stop("render.contents.glance", t);
        });
        // No mute check here: the frame capture runs even while overlays are muted.
        WorldStages.on(WorldStages.Stage.COLLECT_SUBMITS,
                NextBlockHint::captureFrame);
    }

    /** Forwards a resource reload to the schematic entity renderer. */
    public static void onResourceReload() {
        // Reloads reach only the schematic entity renderer.
        SchematicEntityRenderer.onResourceReload();
    }
}
