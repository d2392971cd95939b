package com.telrario.common.render.compat;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.platform.Platform;
import com.telrario.common.render.ShaderPackHost;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.MethodType;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * The only place that asks a shader-pack mod "are you active?".
 *
 * A registered host answers first, then Vitrail, then Iris through its
 * public API; each is reached by reflection and probed once.
 *
 * One frame, one answer: shadersActive() is computed once per frame and
 * reused until beginFrame() starts the next one.
 */
public final class IrisShim {

    /**
     * Resolved once in query(); resolved marks that the lookup was tried, so a failed lookup is
     * never retried.
     */
    private static Method isShaderPackInUse;
    private static Object irisApi;
    private static boolean resolved;

    /**
     * Once true, query() never asks Iris again for the rest of the run.
     */
    private static boolean unavailable;

    // Iris' render targets, reached by reflection on first use.
    private static Method getPipelineNullable;
    private static Object pipelineManager;
    private static Field renderTargetsField;
    private static Method getDepthNoTranslucents;
    /**
     * Set by any reflection failure in irisDepthBeforeTranslucents(), which returns null from then
     * on.
     */
    private static boolean depthUnavailable;

    private static boolean lastAnswer;
    /**
     * Long.MIN_VALUE never equals frame, which starts at 0, so the first shadersActive() computes;
     * host() resets it to force a recompute.
     */
    private static long lastAnswerFrame = Long.MIN_VALUE;
    private static long frame;

    private IrisShim() {
    }

    /**
     * Builds a vertex format without letting Iris append its shader
     * attributes to it, by holding Iris' skipExtension flag on while
     * the supplier runs.
     */
    public static <T> T plainFormat(Supplier<T> build) {
        // null when Iris isn't loaded or its flag was out of reach; the format is then built
        // without holding any flag.
        ThreadLocal<Boolean> skip = skipExtension();
        if (skip == null) {
            return build.get();
        }

        // Restoring the earlier value, not false, keeps a nested plainFormat() from clearing the
        // flag its caller still holds; before may be null if the flag was never set on this
        // thread.
        Boolean before = skip.get();
        skip.set(Boolean.TRUE);
        try {
            return build.get();
        } finally {
            skip.set(before);
        }
    }

    /**
     * Double-checked under the class lock so the lookup runs once across threads; skipExtension is
     * written before skipResolved, so a reader that sees skipResolved true also sees the field.
     */
    private static volatile ThreadLocal<Boolean> skipExtension;
    private static volatile boolean skipResolved;

    private static ThreadLocal<Boolean> skipExtension() {
        if (!skipResolved) {
            synchronized (IrisShim.class) {
                if (!skipResolved) {
                    try {
                        if (Platform.isModLoaded("iris")) {
                            skipExtension = (ThreadLocal<Boolean>) Class.forName(
                                    "net.irisshaders.iris.vertices.ImmediateState").getField("skipExtension").get(null);
                        }
                    } catch (final Throwable t) {
                        TelraRioCommon.LOGGER.warn(
                                "Couldn't reach Iris' vertex format flag; ghosts may re-bake under a shader pack", t);
                    }
                    // Set even after a failure, so a missing class is logged once rather than on
                    // every call.
                    skipResolved = true;
                }
            }
        }
        return skipExtension;
    }

    /**
     * Starts a new frame; shadersActive() answers once per frame.
     */
    public static void beginFrame() {
        frame++;
    }

    public static boolean shadersActive() {
        if (lastAnswerFrame == frame) {
            return lastAnswer;
        }

        // query() also sets drawingHost, so drawingHost always belongs to the frame stamped here.
        lastAnswerFrame = frame;
        lastAnswer = query();
        return lastAnswer;
    }

    // Registration copies the hosts into an array the frame walks
    // without a lock.
    private static final ShaderPackHost[] NO_HOSTS = new ShaderPackHost[0];
    /**
     * Replaced whole on every registration, so hostDrawing() walks a consistent snapshot.
     * LinkedHashMap keeps first registration order, which is the order hosts are asked;
     * re-registering an owner keeps its place.
     */
    private static volatile ShaderPackHost[] hosts = NO_HOSTS;
    private static final Map<String, ShaderPackHost> HOSTS_BY_OWNER = new LinkedHashMap<>();

    /** The host drawing in this frame; set by query(). */
    private static ShaderPackHost drawingHost;

    private static long hostDepthFrame = Long.MIN_VALUE;
    private static boolean hostDepthAnswer;

    /**
     * Keys are failure kinds ("depth", "drawsWorld"), so each kind is logged once per run however
     * many hosts fail.
     */
    private static final Set<String> HOST_FAILED = ConcurrentHashMap.newKeySet();

    /**
     * A null host removes the owner's registration; the map is only touched under this lock.
     */
    public static synchronized void host(final String owner, final ShaderPackHost host) {
        if (host == null) {
            HOSTS_BY_OWNER.remove(owner);
        } else {
            HOSTS_BY_OWNER.put(owner, host);
        }

        hosts = HOSTS_BY_OWNER.values().toArray(NO_HOSTS);

        // This frame's answer was computed with the old set; the next
        // shadersActive() must recompute, not answer with a host that is gone.
        lastAnswerFrame = Long.MIN_VALUE;
        hostDepthFrame = Long.MIN_VALUE;
    }

    /** Whether a registered host is drawing in this frame. */
    public static boolean hostDraws() {
        // shadersActive() runs first so drawingHost is current for this frame.
        return shadersActive() && drawingHost != null;
    }

    /**
     * Whether the drawing host's world depth goes to the main target,
     * resolved once a frame; false when no host draws.
     */
    public static boolean hostDepthToMain() {
        final ShaderPackHost drawing = hostDraws() ? drawingHost : null;
        if (drawing == null) {
            return false;
        }

        if (hostDepthFrame == frame) {
            return hostDepthAnswer;
        }

        hostDepthFrame = frame;
        try {
            hostDepthAnswer = drawing.worldDepthToMain();
        } catch (final Throwable t) {
            // A throwing host reads as false for this frame only; it is asked again next frame.
            hostDepthAnswer = false;
            if (HOST_FAILED.add("depth")) {
                TelraRioCommon.LOGGER.error(
                        "A shader pack host's depth failed; the draw after its pack tests against the main depth", t);
            }
        }

        return hostDepthAnswer;
    }

    private static ShaderPackHost hostDrawing() {
        final ShaderPackHost[] all = hosts;
        // The first host in registration order whose drawsWorld() is true wins; a throwing host is
        // skipped and later hosts are still asked.
        for (int i = 0; i < all.length; i++) {
            try {
                if (!all[i].drawsWorld()) {
                    continue;
                }
                return all[i];
            } catch (final Throwable t) {
                if (HOST_FAILED.add("drawsWorld")) {
                    TelraRioCommon.LOGGER.error(
                            "A shader pack host's drawsWorld failed; read as no pack", t);
                }
            }
        }
        return null;
    }

    /**
     * Iris' depth texture without translucents.
     *
     * null while no Iris pack draws, while Vitrail is loaded, while a host
     * draws instead, or once Iris' targets proved out of reach.
     */
    public static Object irisDepthBeforeTranslucents() {
        // shadersActive() must run before the drawingHost test, because it is what refreshes
        // drawingHost.
        if (depthUnavailable || vitrailLoaded() || !shadersActive() || drawingHost != null) {
            return null;
        }

        try {
            // getDepthNoTranslucents is assigned last, so it being non-null means every lookup
            // above succeeded.
            if (getDepthNoTranslucents == null) {
                final Class<?> irisClass = Class.forName("net.irisshaders.iris.Iris");
                pipelineManager = irisClass.getMethod("getPipelineManager").invoke(null);
                getPipelineNullable = pipelineManager.getClass().getMethod("getPipelineNullable");

                final Class<?> pipelineClass = Class.forName("net.irisshaders.iris.pipeline.IrisRenderingPipeline");
                renderTargetsField = pipelineClass.getDeclaredField("renderTargets");
                // renderTargets is reached with getDeclaredField, so access must be opened before
                // get().
                renderTargetsField.setAccessible(true);

                getDepthNoTranslucents = Class.forName("net.irisshaders.iris.targets.RenderTargets")
                        .getMethod("getDepthTextureNoTranslucents");
            }

            final Object pipeline = getPipelineNullable.invoke(pipelineManager);
            // Only an IrisRenderingPipeline holds the render targets.
            if (pipeline == null || !renderTargetsField.getDeclaringClass().isInstance(pipeline)) {
                return null;
            }

            final Object targets = renderTargetsField.get(pipeline);
            return targets == null ? null : getDepthNoTranslucents.invoke(targets);
        } catch (final Throwable t) {
            // Any failure, including a denied setAccessible, disables the lookup for the rest of
            // the run.
            depthUnavailable = true;
            TelraRioCommon.LOGGER.warn(
                    "Iris' depth targets are out of reach; the ghost under a shader pack tests against the main depth instead", t);
            return null;
        }
    }

    /**
     * Order matters: a registered host, then Vitrail, then Iris; whichever answers first decides.
     */
    private static boolean query() {
        // A registered host's pack wins.
        drawingHost = hostDrawing();
        if (drawingHost != null) {
            return true;
        }

        // While Vitrail is loaded, Iris is asked nothing.
        if (vitrailLoaded()) {
            return vitrailDrawing();
        }

        if (unavailable) {
            return false;
        }

        if (!resolved) {
            // Set before the lookup so a throwing lookup is not repeated every frame.
            resolved = true;

            if (!Platform.isModLoaded("iris")) {
                unavailable = true;
                return false;
            }

            try {
                final Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
                irisApi = apiClass.getMethod("getInstance").invoke(null);
                isShaderPackInUse = apiClass.getMethod("isShaderPackInUse");
                TelraRioCommon.LOGGER.info("Iris detected; ghosts draw after the shader pack's composite while a pack is loaded");
            } catch (final Throwable t) {
                unavailable = true;
                TelraRioCommon.LOGGER.warn("Iris is present but its API didn't answer; assuming no shader pack", t);
                return false;
            }
        }

        try {
            return (boolean) isShaderPackInUse.invoke(irisApi);
        } catch (final Throwable t) {
            unavailable = true;
            TelraRioCommon.LOGGER.warn("Iris shader-pack query failed; assuming no shader pack", t);
            return false;
        }
    }

    /**
     * Boxed so null means "not asked yet"; two threads racing here both store the same answer.
     */
    private static volatile Boolean vitrail;

    private static MethodHandle vitrailDrawingPack;
    private static boolean vitrailBroken;

    /**
     * Whether a Vitrail pack draws this frame with no registered host
     * drawing instead.
     */
    public static boolean vitrailDraws() {
        return vitrailLoaded() && shadersActive() && drawingHost == null;
    }

    public static boolean vitrailLoaded() {
        Boolean v = vitrail;
        if (v == null) {
            vitrail = v = Platform.isModLoaded("vitrail");
        }
        return v;
    }

    /**
     * Asks Vitrail's PackChain through a method handle resolved once;
     * any failure stops further queries and reads as no pack.
     */
    private static boolean vitrailDrawing() {
        if (vitrailBroken) {
            return false;
        }

        try {
            if (vitrailDrawingPack == null) {
                final Class<?> chain = Class.forName("dev.vitrail.render.PackChain");
                // invokeExact needs the exact ()boolean type, so the (boolean) cast on the call
                // must stay as it is.
                vitrailDrawingPack = MethodHandles.publicLookup().findStatic(chain, "drawingPack",
                        MethodType.methodType(boolean.class));
                TelraRioCommon.LOGGER.info("Vitrail detected; ghosts draw after the shader pack while a pack is loaded");
            }

            return (boolean) vitrailDrawingPack.invokeExact();
        } catch (final Throwable t) {
            vitrailBroken = true;
            TelraRioCommon.LOGGER.warn("Vitrail's shader-pack query failed; assuming no shader pack", t);
            return false;
        }
    }

}
