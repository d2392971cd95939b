// Stand-in for the game class net.minecraft.class_156 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_156 {
    /** Milliseconds of a steady clock. */
    public static long method_658() { return System.nanoTime() / 1_000_000L; }
    private static final OperatingSystem OS = new OperatingSystem();
    public static OperatingSystem method_668() { return OS; }

    /** The operating system: opening files and folders (recorded, nothing is launched here). */
    public static final class OperatingSystem {
        public final java.util.List<java.nio.file.Path> opened = new java.util.ArrayList<>();

        public void method_60932(java.nio.file.Path path) { opened.add(path); }
    }
}
