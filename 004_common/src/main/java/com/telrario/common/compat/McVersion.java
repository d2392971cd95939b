package com.telrario.common.compat;

import com.telrario.common.platform.Platform;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class McVersion {
    /** The first two version numbers as {@code major * 100 + minor}: 26.3 is {@code 2603}. */
    public static final int CODE = detect();

    /**
     * These flags compare only the two-part code, so a patch number never changes them.
     */
    public static final boolean IS_26_3_PLUS = CODE >= 2603;

    public static final boolean IS_26_4_PLUS = CODE >= 2604;

    public static final boolean IS_26_2_PLUS = CODE >= 2602;

    private McVersion() {}

    /** The Minecraft version string as the platform reports it, or "unknown". */
    public static String raw() {
        return Platform.modVersion("minecraft").orElse("unknown");
    }

    private static int detect() {
        // Only the leading "major.minor" is read. "26.2.1" gives 26 * 100 + 2 = 2602, and any
        // suffix is ignored.
        Matcher m = Pattern.compile("^(\\d+)\\.(\\d+)").matcher(raw());
        if (m.find()) {
            return Integer.parseInt(m.group(1)) * 100 + Integer.parseInt(m.group(2));
        }
        // An "unknown" or non-numeric version string falls back to probing the classpath.
        return detectFromClasspath();
    }

    /**
     * When the version string can't be parsed, guesses from the classes present: {@code RenderPipeline}
     * means 26.3, {@code EntitySpawnRequest} 26.2, and neither 26.1.
     */
    private static int detectFromClasspath() {
        ClassLoader loader = McVersion.class.getClassLoader();
        try {
            // initialize is false so probing does not run the class's static initializer.
            Class.forName("com.mojang.renderpearl.api.pipeline.RenderPipeline", false, loader);
            return 2603;
        } catch (ClassNotFoundException e) {
            // getResource checks the class file without loading the class.
            return loader.getResource("net/minecraft/world/entity/EntitySpawnRequest.class") != null
                    ? 2602
                    : 2601;
        }
    }
}
