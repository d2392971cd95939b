package space.webgui.wmc.core;

import java.nio.file.Path;
import java.util.Locale;

import org.cef.SystemBootstrap;

/**
 * Loads the native browser bundle described by a {@link BundleLayout}.
 */
public final class CefLoader {

    /**
     * Root of the loaded bundle. It is set only after every load step has succeeded, so a call
     * that throws partway leaves it null and a later call tries again.
     */
    private static Path loadedFrom;

    private CefLoader() {
    }

    /**
     * Loads the bundle at {@code layout} once, in a fixed order, and registers a loader with
     * {@link SystemBootstrap} that resolves further libraries from the bundle.
     *
     * @throws InstallException if a different bundle has already been loaded into this process
     */
    public static synchronized void load(BundleLayout layout) {
        if (loadedFrom != null) {
            // Loading the same root again does nothing.
            if (loadedFrom.equals(layout.root())) {
                return;
            }
            throw new InstallException("a browser runtime is already loaded from " + loadedFrom
                    + "; a second one from " + layout.root()
                    + " cannot be loaded into the same process");
        }

        if (isWindows()) {
            // On Windows chrome_elf is loaded before the main library.
            layout.nativeLibrary("chrome_elf").ifPresent(p -> System.load(p.toString()));
        }

        // The main library is loaded directly only when the bundle has no framework directory.
        if (layout.frameworkDirectory().isEmpty()) {
            System.load(layout.library().toString());
        }
        // Libraries found in the bundle are loaded from there; anything else falls back to
        // the system library path.
        SystemBootstrap.setLoader(name -> {
            Path path = layout.nativeLibrary(name).orElse(null);
            if (path != null) {
                System.load(path.toString());
            } else {
                System.loadLibrary(name);
            }
        });
        loadedFrom = layout.root();
    }

    /** Whatever has been loaded by this loader; {@code null} if nothing. */
    public static synchronized Path loadedFrom() {
        return loadedFrom;
    }

    private static boolean isWindows() {
        return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("win");
    }
}
