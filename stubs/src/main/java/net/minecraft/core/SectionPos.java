// Stand-in for the game's 16x16x16 section position.
package net.minecraft.core;

/**
 * Inherited offset gives a plain Vec3i, unlike the game's SectionPos, whose offset returns a
 * SectionPos.
 */
public class SectionPos extends Vec3i {
    private SectionPos(int x, int y, int z) { super(x, y, z); }

    public static SectionPos of(int x, int y, int z) { return new SectionPos(x, y, z); }

    public static SectionPos of(BlockPos pos) { return of(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }

    public static SectionPos of(long packed) { return of(x(packed), y(packed), z(packed)); }

    public static int blockToSectionCoord(int c) { return c >> 4; }

    public static int blockToSectionCoord(double c) { return (int) Math.floor(c) >> 4; }

    public static int sectionToBlockCoord(int c) { return c << 4; }

    public static int sectionRelative(int c) { return c & 15; }

    public static long asLong(int x, int y, int z) {
        return ((long) x & 0x3FFFFFL) << 42 | ((long) y & 0xFFFFFL) | ((long) z & 0x3FFFFFL) << 20;
    }

    public static long asLong(BlockPos pos) { return asLong(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ())); }

    public long asLong() { return asLong(getX(), getY(), getZ()); }

    public static int x(long packed) { return (int) (packed << 0 >> 42); }

    public static int y(long packed) { return (int) (packed << 44 >> 44); }

    public static int z(long packed) { return (int) (packed << 22 >> 42); }

    public int minBlockX() { return getX() << 4; }

    public int minBlockY() { return getY() << 4; }

    public int minBlockZ() { return getZ() << 4; }
}
