package com.telrario.common.platform;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

/**
 * Everything loader-bound goes through here, so the rest of the codebase is
 * loader-agnostic.
 *
 * <p>The bridge is resolved from whichever implementation ships in the jar.
 */
public final class Platform {
    private Platform() {}

    /**
     * Named as strings so this class links to neither loader. Tried in order, and the first that
     * loads is used.
     */
    private static final String[] BRIDGES = {
        "com.telrario.common.platform.fabric.FabricBridge",
        "com.telrario.common.platform.neoforge.NeoForgeBridge",
    };

    /**
     * Volatile so the lazy set in bridge() publishes a fully built bridge to other threads.
     */
    private static volatile LoaderBridge bridge;

    // ── facts ────────────────────────────────────────────────────────────────

    /** Id of the running loader ("fabric", "neoforge"). */
    public static String loader() {
        return bridge().loader();
    }

    public static String loaderVersion() {
        return bridge().loaderVersion();
    }

    public static boolean isFabric() {
        // Only two bridges are listed, so anything that is not NeoForge is taken as Fabric.
        return !isNeoForge();
    }

    public static boolean isNeoForge() {
        return bridge().isNeoForge();
    }

    public static boolean isModLoaded(String modId) {
        return bridge().isModLoaded(modId);
    }

    /** Version string of another loaded mod, or empty if it isn't present. */
    public static Optional<String> modVersion(String modId) {
        return bridge().mod(modId).map(ModInfo::version);
    }

    public static Optional<ModInfo> mod(String modId) {
        return bridge().mod(modId);
    }

    public static List<ModInfo> mods() {
        return bridge().mods();
    }

    /**
     * The bytes of a loaded mod's own icon; empty when the bridge finds none
     * or fails.
     */
    public static Optional<byte[]> modIcon(String modId, int size) {
        // Unlike the other facts, a bridge error here yields empty instead of propagating.
        try {
            return bridge().modIcon(modId, size);
        } catch (RuntimeException e) {
            return Optional.empty();
        }
    }

    public static Path gameDir() {
        return bridge().gameDir();
    }

    public static Path configDir() {
        return bridge().configDir();
    }

    /**
     * Discover every plugin declared under {@code name}. See
     * {@link Plugins}.
     */
    public static <T> List<Plugin<T>> plugins(String name, Class<T> type, String annotationClass) {
        return Plugins.find(name, type, annotationClass);
    }

    // ── internals ────────────────────────────────────────────────────────────

    private static LoaderBridge bridge() {
        LoaderBridge b = bridge;
        if (b == null) {
            synchronized (Platform.class) {
                // Checked again under the lock so two first callers still create only one bridge.
                if (bridge == null) bridge = find();
                b = bridge;
            }
        }
        return b;
    }

    private static LoaderBridge find() {
        ClassLoader cl = Platform.class.getClassLoader();
        for (String name : BRIDGES) {
            try {
                // A missing class or missing loader dependency means this is not that loader. Any
                // other reflective failure means the right bridge is present but cannot start, and
                // that stops startup.
                return (LoaderBridge) Class.forName(name, true, cl).getDeclaredConstructor().newInstance();
            } catch (ClassNotFoundException | NoClassDefFoundError e) {
                // another loader's bridge; try the next
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("TelraRio core could not start its " + name, e);
            }
        }
        throw new IllegalStateException("TelraRio core has no loader bridge; the jar is broken");
    }
}
