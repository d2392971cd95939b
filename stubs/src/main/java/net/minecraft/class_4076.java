// Stand-in for a chunk section position (ChunkSectionPos) under intermediary names: packs x (22 bits), z (22) and y (20) into a long.
package net.minecraft;

public class class_4076 extends class_2382 {
    private class_4076(int x, int y, int z) {
        super(x, y, z);
    }

    public static class_4076 method_18676(int x, int y, int z) {
        return new class_4076(x, y, z);
    }

    public static class_4076 method_18677(long packed) {
        return new class_4076(method_18686(packed), method_18689(packed), method_18690(packed));
    }

    public static long method_18685(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static int method_18686(long packed) { return (int) (packed << 0 >> 42); }
    public static int method_18689(long packed) { return (int) (packed << 44 >> 44); }
    public static int method_18690(long packed) { return (int) (packed << 22 >> 42); }

    public long method_18694() {
        return method_18685(method_10263(), method_10264(), method_10260());
    }
}
