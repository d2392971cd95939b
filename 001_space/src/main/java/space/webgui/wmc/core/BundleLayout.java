package space.webgui.wmc.core;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Where the parts of an unpacked browser bundle lie: the helper executable, the resources, the
 * locales, the native libraries and, on macOS, the framework and the helper app.
 */
public final class BundleLayout {

    /** Deep enough for the macOS app layout ({@code jcef_app.app/Contents/Frameworks/...}). */
    private static final int DEPTH = 7;

    private final Path root;
    /** Every file and directory name under the root, the shallowest first. */
    private final Map<String, Path> byName;

    private BundleLayout(Path root, Map<String, Path> byName) {
        this.root = root;
        this.byName = byName;
    }

    /**
     * Reads the bundle unpacked at {@code root}.
     *
     * @throws InstallException when the helper or the main library is missing
     */
    public static BundleLayout discover(Path root) {
        Map<String, Path> byName = new HashMap<>();
        try (Stream<Path> walk = Files.walk(root, DEPTH)) {
            walk.skip(1)
                    .sorted((a, b) -> Integer.compare(a.getNameCount(), b.getNameCount()))
                    .forEach(p -> byName.putIfAbsent(p.getFileName().toString(), p));
        } catch (IOException e) {
            throw new InstallException("could not read the browser runtime at " + root, e);
        }
        BundleLayout layout = new BundleLayout(root, byName);
        if (layout.find("jcef_helper", "jcef_helper.exe", "jcef Helper").isEmpty()) {
            throw new InstallException("the browser runtime at " + root + " has no jcef_helper");
        }
        if (layout.frameworkDirectory().isEmpty() && layout.nativeLibrary("jcef").isEmpty()) {
            throw new InstallException("the browser runtime at " + root + " has no "
                    + System.mapLibraryName("jcef"));
        }
        return layout;
    }

    public Path root() {
        return root;
    }

    /** The executable Chromium starts its subprocesses from. */
    public Path helper() {
        return find("jcef_helper", "jcef_helper.exe", "jcef Helper").orElseThrow();
    }

    /** The directory holding {@code icudtl.dat} and the {@code .pak} files. */
    public Path resourcesDirectory() {
        return find("icudtl.dat").map(Path::getParent).orElse(root);
    }

    public Optional<Path> localesDirectory() {
        return find("locales").filter(Files::isDirectory);
    }

    /** macOS only: the Chromium Embedded Framework. */
    public Optional<Path> frameworkDirectory() {
        return find("Chromium Embedded Framework.framework").filter(Files::isDirectory);
    }

    /** macOS only: the helper app beside the framework. */
    public Optional<Path> helperBundle() {
        return find("jcef Helper.app").filter(Files::isDirectory);
    }

    /** The main native library, loaded first. */
    public Path library() {
        return nativeLibrary("jcef").orElseThrow(() -> new InstallException(
                "the browser runtime at " + root + " has no " + System.mapLibraryName("jcef")));
    }

    /** A native library of the bundle by its short name, such as {@code chrome_elf}. */
    public Optional<Path> nativeLibrary(String name) {
        return find(System.mapLibraryName(name)).filter(Files::isRegularFile);
    }

    private Optional<Path> find(String... names) {
        for (String name : names) {
            Path found = byName.get(name);
            if (found != null) {
                return Optional.of(found);
            }
        }
        return Optional.empty();
    }
}
