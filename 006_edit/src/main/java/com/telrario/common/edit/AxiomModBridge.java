package com.telrario.common.edit;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.platform.Platform;

import java.lang.reflect.Method;
import java.util.ServiceLoader;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Writing through the Axiom client mod's API. It is reached by reflection, so nothing here
 * needs the mod to be present.
 */
final class AxiomModBridge {
    private AxiomModBridge() {}

    private static Object toolService;
    private static Object regionProvider;
    private static Method createBlock;
    private static Method addBlock;
    private static Method push;
    /**
     * bind() runs at most once; a failed lookup is not retried.
     */
    private static boolean tried;

    /** Whether the Axiom mod is installed and its client API is reachable. */
    static boolean present() {
        if (!tried) {
            bind();
        }
        return toolService != null && regionProvider != null;
    }

    private static void bind() {
        tried = true;
        if (!Platform.isModLoaded("axiom")) {
            return;
        }
        try {
            var toolType = Class.forName("com.moulberry.axiomclientapi.service.ToolService");
            var regionType = Class.forName("com.moulberry.axiomclientapi.service.RegionProvider");
            var blockRegion = Class.forName("com.moulberry.axiomclientapi.regions.BlockRegion");
            // Either service may be missing, and then present() stays false.
            toolService = ServiceLoader.load(toolType, AxiomModBridge.class.getClassLoader()).findFirst().orElse(null);
            regionProvider = ServiceLoader.load(regionType, AxiomModBridge.class.getClassLoader()).findFirst().orElse(null);
            createBlock = regionType.getMethod("createBlock");
            addBlock = blockRegion.getMethod("addBlock", int.class, int.class, int.class, BlockState.class);
            push = toolType.getMethod("pushBlockRegionChange", blockRegion);
            TelraRioCommon.LOGGER.info("TelraRio edit: writing through the Axiom mod's client API");
        } catch (Throwable t) {
            // The mod is there but its API isn't as expected; leave the mod out.
            toolService = null;
            regionProvider = null;
            TelraRioCommon.LOGGER.warn("TelraRio edit: the Axiom mod is installed but its client API didn't answer; writing with Axiom is off", t);
        }
    }

    /**
     * Pushes {@code states[from..to)} at their positions as one region change. Returns false when
     * the mod isn't there, the range is empty or the mod refuses the change.
     */
    static boolean push(long[] pos, BlockState[] states, int from, int to) {
        if (!present() || from >= to) {
            return false;
        }
        try {
            // All cells go into one region and are pushed with a single call. Any reflective
            // failure, including one thrown inside the mod, returns false.
            var region = createBlock.invoke(regionProvider);
            for (int i = from; i < to; i++) {
                addBlock.invoke(region, BlockPos.getX(pos[i]), BlockPos.getY(pos[i]), BlockPos.getZ(pos[i]), states[i]);
            }
            push.invoke(toolService, region);
            return true;
        } catch (Throwable t) {
            TelraRioCommon.LOGGER.warn("TelraRio edit: Axiom refused the block change", t);
            return false;
        }
    }
}
