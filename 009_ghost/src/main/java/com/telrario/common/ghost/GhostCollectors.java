package com.telrario.common.ghost;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.McVersion;
import com.telrario.common.compat.Versioned;
import com.telrario.common.platform.Platform;

import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodType;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * Collector wrapping: the Fabric implementation on 26.3+ Fabric, the common
 * one everywhere else. Invoked by reflection with a logged fallback to the
 * delegate, so a linkage failure only makes ghost parts draw opaque.
 */
public final class GhostCollectors {
    /**
     * NeoForge and versions before 26.3 use the common collector. Only 26.3+ on any other platform
     * uses the Fabric one.
     */
    private static final String BASE =
            Platform.isNeoForge() || !McVersion.IS_26_3_PLUS
                    ? "com.telrario.common.ghost.GhostingSubmitCollector"
                    : "com.telrario.common.ghost.fabric.GhostingSubmitCollectorFabric";

    /**
     * A null handle means wrap could not be resolved. wrap() then hands back the delegate
     * unchanged.
     */
    private static final MethodHandle WRAP = Versioned.staticMethod(BASE, true, "wrap",
            MethodType.methodType(SubmitNodeCollector.class, SubmitNodeCollector.class, int.class));

    private static final MethodHandle CLEAR_CACHE = Versioned.staticMethod(BASE, true, "clearCache",
            MethodType.methodType(void.class));

    private GhostCollectors() {}

    /**
     * Returns the delegate itself when wrapping is unavailable or the call throws, so callers
     * still get a collector to submit to.
     */
    public static SubmitNodeCollector wrap(SubmitNodeCollector delegate, int alpha) {
        if (WRAP == null) {
            return delegate;
        }
        try {
            return (SubmitNodeCollector) WRAP.invoke(delegate, alpha);
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.warn(
                    "ghost collector unavailable; entities and block entities will render opaque", t);
            return delegate;
        }
    }

    /** Clears the ghost render-type cache. */
    public static void clearCache() {
        if (CLEAR_CACHE == null) {
            return;
        }
        try {
            CLEAR_CACHE.invoke();
        } catch (Throwable t) {
            // This failure is only logged at debug level and is otherwise ignored.
            TelraRioCommon.LOGGER.debug("clearing the ghost render-type cache failed", t);
        }
    }
}
