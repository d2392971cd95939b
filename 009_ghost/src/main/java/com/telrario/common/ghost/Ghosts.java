package com.telrario.common.ghost;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.render.WorldRender;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.DoubleSupplier;
import java.util.function.IntSupplier;
import java.util.function.Supplier;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

/**
 * Public seam for rendering translucent preview geometry. Modules register
 * providers of {@link GhostSource}s under an owner name; the renderers collect
 * and draw them each frame.
 */
public final class Ghosts {

    private static final Map<String, Supplier<? extends Collection<? extends GhostSource>>> PROVIDERS =
            new ConcurrentHashMap<>();
    private static final Map<String, DoubleSupplier> DETAIL = new ConcurrentHashMap<>();
    private static final Map<String, IntSupplier> DISTANCE = new ConcurrentHashMap<>();
    // Registration order; collect() walks the providers in this order.
    private static final List<String> ORDER = new CopyOnWriteArrayList<>();

    private Ghosts() {}

    /** Register (or replace) a provider. */
    public static void provider(String owner,
                                Supplier<? extends Collection<? extends GhostSource>> sources) {
        // Runs on every registration, so it must tolerate repeated calls.
        GhostHooks.register();
        // Re-registering keeps the owner's original position and only swaps the supplier.
        if (!ORDER.contains(owner)) {
            ORDER.add(owner);
        }
        PROVIDERS.put(owner, sources);
    }

    /**
     * Mutes the owner's previews while {@code muted} answers true.
     */
    public static void mute(String owner, BooleanSupplier muted) {
        WorldRender.mute(owner, muted);
    }

    /** Draw hook invoked after world rendering. */
    public static void afterLevel(String owner, Runnable draw) {
        GhostHooks.register();
        WorldRender.afterLevel(owner, draw);
    }

    /** Timers/gauges reporting for this owner. */
    public static void profiler(String owner, GhostProfiler profiler) {
        WorldRender.profiler(owner, profiler);
    }

    /** Fraction of geometry drawn beyond the close ring. */
    public static void detailScale(String owner, DoubleSupplier scale) {
        DETAIL.put(owner, scale);
    }

    /** This provider's draw distance in blocks. */
    public static void distance(String owner, IntSupplier blocks) {
        DISTANCE.put(owner, blocks);
    }

    public static void release(String owner) {
        ORDER.remove(owner);
        PROVIDERS.remove(owner);
        DETAIL.remove(owner);
        DISTANCE.remove(owner);
        WorldRender.release(owner);
    }

    // --- consumer mechanics -------------------------------------------------

    /** A source tagged with its owner so muting and profiling can filter. */
    record Owned(String owner, GhostSource source) {}

    /** The frame's collected sources. @see Ghosts#collect */
    static volatile List<Owned> frame = List.of();

    /** Collects every unmuted provider's sources, in registration order. */
    static List<Owned> collect() {
        List<Owned> out = new ArrayList<>();
        for (String owner : ORDER) {
            // Muted owners are checked first, so their suppliers are not called at all.
            if (muted(owner)) {
                continue;
            }
            Supplier<? extends Collection<? extends GhostSource>> provider = PROVIDERS.get(owner);
            if (provider == null) {
                continue;
            }
            // A throwing provider is logged once and skipped, and later owners still run. Sources
            // added before an iteration failure stay in out.
            try {
                Collection<? extends GhostSource> sources = provider.get();
                if (sources == null) {
                    continue;
                }
                for (GhostSource src : sources) {
                    if (src != null) {
                        out.add(new Owned(owner, src));
                    }
                }
            } catch (Throwable t) {
                failed(owner, "ghost provider", t);
            }
        }
        return out;
    }

    /**
     * Far-to-near ordering of the frame's sources by squared distance from the
     * camera to each source's bounds, with one refinement: a source mostly
     * contained within the bounds of an earlier source is moved ahead of it.
     */
    static List<Owned> farToNear(Vec3 cam) {
        // The volatile field is read once, so the whole method works on one list even if frame is
        // replaced meanwhile.
        List<Owned> sources = frame;
        // With fewer than two sources, the frame list itself is returned, not a copy.
        if (sources.size() < 2) {
            return sources;
        }
        int n = sources.size();
        double[] dist = new double[n];
        Integer[] order = new Integer[n];
        for (int i = 0; i < n; i++) {
            order[i] = i;
            try {
                BoundingBox box = sources.get(i).source().bounds();
                // Per-axis distance from the camera to the box's nearest face, where the far face
                // is max + 1 because block bounds are inclusive. For example, minX 10, maxX 12 and
                // cam.x 20 give max(0, max(-10, 7)) = 7. A camera inside the box gives 0.
                double vx = Math.max(0.0, Math.max(box.minX() - cam.x, cam.x - (box.maxX() + 1)));
                double vy = Math.max(0.0, Math.max(box.minY() - cam.y, cam.y - (box.maxY() + 1)));
                double vz = Math.max(0.0, Math.max(box.minZ() - cam.z, cam.z - (box.maxZ() + 1)));
                dist[i] = vx * vx + vy * vy + vz * vz;
            } catch (Throwable t) {
                // On failure dist[i] stays 0, so the source sorts as nearest.
                failed(sources.get(i).owner(), "ghost bounds", t);
            }
        }
        // Sorts descending, so the farthest source comes first. Arrays.sort on objects is stable,
        // so equal distances keep registration order.
        Arrays.sort(order, (a, b) -> Double.compare(dist[b], dist[a]));
        List<Owned> out = new ArrayList<>(n);
        for (int i : order) {
            out.add(sources.get(i));
        }
        // Containment pass: move each source ahead of the first earlier
        // source that mostly contains it.
        for (int i = 1; i < n; i++) {
            Owned inner = out.get(i);
            for (int j = 0; j < i; j++) {
                // Calls bounds() twice per pair, so this pass is quadratic in the number of
                // sources.
                if (mostlyInside(inner, out.get(j))) {
                    out.remove(i);
                    out.add(j, inner);
                    break;
                }
            }
        }
        return out;
    }

    static boolean muted(String owner) {
        return WorldRender.muted(owner);
    }

    /** Ghosts won't draw past this many blocks (max over all providers). */
    static int distance() {
        // Starting at 0 means no providers, or all throwing, yield 0, and negative distances never
        // win.
        int max = 0;
        for (IntSupplier blocks : DISTANCE.values()) {
            try {
                max = Math.max(max, blocks.getAsInt());
            } catch (Throwable ignored) {
            }
        }
        return max;
    }

    /**
     * Fraction of geometry drawn beyond the close ring. Min-combined: when
     * several modules preview at once the smallest scale wins, capped at 1.
     */
    static double detailScale() {
        // Starting at 1.0 caps the result at 1 and gives 1 when no provider is registered. For
        // example, 0.5 and 0.8 give 0.5.
        double min = 1.0;
        for (DoubleSupplier scale : DETAIL.values()) {
            try {
                min = Math.min(min, scale.getAsDouble());
            } catch (Throwable ignored) {
            }
        }
        return min;
    }

    static boolean profiling() {
        return WorldRender.profiling();
    }

    static void gauge(String name, long value) {
        WorldRender.gauge(name, value);
    }

    static void time(String name, long t0) {
        WorldRender.time(name, t0);
    }

    static long startTimer() {
        return WorldRender.startTimer();
    }

    private static boolean mostlyInside(Owned a, Owned b) {
        try {
            BoundingBox inner = a.source().bounds();
            BoundingBox outer = b.source().bounds();
            // The first factor is cast to long so the product cannot overflow int.
            long innerVol = (long) inner.getXSpan() * inner.getYSpan() * inner.getZSpan();
            long outerVol = (long) outer.getXSpan() * outer.getYSpan() * outer.getZSpan();
            // The outer box must be strictly larger, so of two boxes only the larger can contain
            // the other, and equal boxes are never reordered.
            if (outerVol <= innerVol) {
                return false;
            }
            // Inclusive overlap along one axis, or 0 when disjoint. For example, inner 0..3 and
            // outer 2..9 give 3 - 2 + 1 = 2.
            long ix = Math.max(0, Math.min(inner.maxX(), outer.maxX()) - Math.max(inner.minX(), outer.minX()) + 1);
            long iy = Math.max(0, Math.min(inner.maxY(), outer.maxY()) - Math.max(inner.minY(), outer.minY()) + 1);
            long iz = Math.max(0, Math.min(inner.maxZ(), outer.maxZ()) - Math.max(inner.minZ(), outer.minZ()) + 1);
            // Mostly inside means the overlap is at least half the inner volume. For example,
            // inner 4x4x4 = 64 with overlap 2x4x4 = 32 gives 64 >= 64, which is true.
            return ix * iy * iz * 2L >= innerVol;
        } catch (Throwable t) {
            return false;
        }
    }

    private static final Set<String> FAILED = ConcurrentHashMap.newKeySet();

    private static void failed(String owner, String what, Throwable t) {
        // Logs each owner and kind once only; later failures of that kind are silent.
        if (FAILED.add(owner + "/" + what)) {
            TelraRioCommon.LOGGER.error("{} of {} failed; skipped each frame it fails",
                    what, owner, t);
        }
    }
}
