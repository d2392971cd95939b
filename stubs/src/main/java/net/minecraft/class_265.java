// Stand-in for a block's shape (VoxelShape) under intermediary names: a single box, or empty (no box).
package net.minecraft;

public class class_265 {
    /** The shape's box in block space (0 to 1), or null when empty. */
    private final class_238 box;

    public class_265(class_238 box) { this.box = box; }

    public boolean method_1110() { return box == null; }
    /** Its bounds (none for an empty shape). */
    public net.minecraft.class_238 method_1107() { return box; }
}
