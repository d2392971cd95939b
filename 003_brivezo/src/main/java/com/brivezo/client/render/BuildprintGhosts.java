package com.brivezo.client.render;

import com.brivezo.client.PerformanceGuardian;
import com.brivezo.client.debug.Profiler;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.telrario.common.ghost.GhostProfiler;
import com.telrario.common.ghost.GhostSource;
import com.telrario.common.ghost.GhostStyle;
import com.telrario.common.ghost.Ghosts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Buildprint's blueprint ghosts, handed to the shared ghost pass. This provider returns one
 * source per loaded blueprint; {@code buildprint} is its id.
 *
 * <p>This class owns only policy: per-blueprint {@link SchematicGhostSource sources}, the
 * mute, the guardian's detail scale and draw distance, the profiler hooks, and the style
 * values from config. How a block becomes quads is the ghost pass's business.
 */
public final class BuildprintGhosts {

    private static final String OWNER = "buildprint";

    /** The selection/bounds outline and fill colours. */
    private static final int OUTLINE_ARGB = 0xFF4C9EFF;
    private static final int FILL_ARGB = 0x144C9EFF;

    /** Ghost sources by schematic id, kept across frames. */
    private static final Map<Integer, SchematicGhostSource> SOURCES = new HashMap<>();

    /** Reused frame list: no per-frame allocation. */
    private static final List<GhostSource> FRAME = new ArrayList<>();

    private BuildprintGhosts() {
    }

    /** One call at client init: every ghost input, bound to this class. */
    public static void register() {
        Ghosts.provider(OWNER, BuildprintGhosts::sources);
        Ghosts.mute(OWNER, OverlayMute::muted);
        Ghosts.detailScale(OWNER, PerformanceGuardian::detailScale);
        // Read on each call, so a changed draw distance applies without registering again.
        Ghosts.distance(OWNER, () -> ConfigManager.get().ghostDistance);
        Ghosts.profiler(OWNER, new GhostProfiler() {
            @Override
            public boolean enabled() {
                return Profiler.ENABLED;
            }

            @Override
            public void gauge(String name, long value) {
                Profiler.gauge(name, value);
            }

            @Override
            public void time(String name, long nanos) {
                Profiler.record(name, nanos);
            }
        });
    }

    /** The shared style as config stands. */
    public static GhostStyle style() {
        return style(ConfigManager.get());
    }

    public static GhostStyle style(BuildprintConfig c) {
        // Tint strength is a percentage in config: 40 becomes 0.4, and with blue tint off it is 0.
        // See-through is passed on only while occlusion culling is also on.
        return new GhostStyle(
                c.ghostOpacity,
                c.ghostTintColor,
                c.ghostBlueTint ? c.ghostTintStrength / 100f : 0f,
                c.vanillaShading,
                c.occlusionCulling,
                OUTLINE_ARGB,
                FILL_ARGB,
                c.occlusionCulling && c.ghostSeeThrough);
    }

    /**
     * One source per loaded blueprint, refreshed with this frame's style. Sources of
     * blueprints no longer loaded are dropped.
     */
    private static List<GhostSource> sources() {
        // The same list is returned every frame, so its contents last only until the next call.
        FRAME.clear();
        // With nothing loaded, every cached source is dropped and the style is not read.
        if (SchematicManager.count() == 0) {
            SOURCES.clear();
            return FRAME;
        }

        GhostStyle style = style();
        for (LoadedSchematic loaded : SchematicManager.all()) {
            SchematicGhostSource s = SOURCES.get(loaded.id());
            // The id may now belong to a different loaded schematic: rebuild the source then.
            if (s == null || s.loaded != loaded) {
                s = new SchematicGhostSource(loaded);
                SOURCES.put(loaded.id(), s);
            }
            s.newFrame(style);
            FRAME.add(s);
        }
        // Every source added to FRAME is also in SOURCES, so a larger map means some cached source
        // went unused this frame. The linear contains() sweep runs only then.
        if (SOURCES.size() > FRAME.size()) {
            SOURCES.values().removeIf(s -> !FRAME.contains(s));
        }
        return FRAME;
    }
}
