// Stand-in for the game's integer 3D vector (Vec3i) under intermediary names.
package net.minecraft;

public class class_2382 {
    /**
     * Final here; the game's Vec3i has mutable fields, used by mutable positions.
     */
    private final int x, y, z;

    public class_2382(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int method_10263() { return this.x; }
    public int method_10264() { return this.y; }
    public int method_10260() { return this.z; }

    @Override
    public boolean equals(Object o) {
        return o instanceof class_2382 v && v.x == x && v.y == y && v.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }
}
