// Stand-in for the native image (NativeImage) under intermediary names: only its pixel format enum is used.
package net.minecraft;

public class class_1011 {
    /** The native pixel pointer (0: no native memory here). */
    private long field_4988;

    /** Pixel formats; field_4997 is RGBA, 4 bytes per pixel. */
    public enum class_1012 {
        field_4997(4);

        private final int channels;

        class_1012(int channels) {
            this.channels = channels;
        }

        public int method_4335() {
            return channels;
        }
    }
    public static net.minecraft.class_1011 method_4309(java.io.InputStream a0) { return null; }
    public int method_4307() { return 0; }
    public int method_4323() { return 0; }
    public int method_61940(int a0, int a1) { return 0; }
    public void method_61941(int a0, int a1, int a2) {}
    public void method_4305(int a0, int a1, int a2) {}
    public void method_4314(java.nio.file.Path a0) {}
    public static net.minecraft.class_1011 method_49277(byte[] a0) { return null; }
    public void method_4300(int a0, int a1, int a2, int a3, net.minecraft.class_1011 a4) {}
    public void close() {}

}
