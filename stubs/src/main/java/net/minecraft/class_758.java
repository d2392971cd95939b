// Stand-in for the fog renderer (FogRenderer) under intermediary names: each frame it finds the fog that applies to the camera's entity and hands out its slice of the fog buffer (no fog is drawn).
package net.minecraft;

public class class_758 {
    /** The size of one fog mode's data in the buffer. */
    public static long field_60096 = 64;
    /** The fog buffer: one slice for each mode. */
    private final com.mojang.blaze3d.buffers.GpuBuffer field_60097 = new com.mojang.blaze3d.buffers.GpuBuffer(field_60096 * class_4596.values().length);
    /** The fogs of effects, in the order they are checked. */
    private final java.util.List<class_7286> environments = java.util.List.of(new class_7284());
    /** The fog the last frame's setup found (null: none of the effects' fogs). */
    public class_7286 applied;

    /** Sets the frame's fog up: the first effect fog that applies to the camera's entity. */
    public void setup(class_4184 camera, class_1297 entity) {
        applied = null;
        for (class_7286 e : environments) {
            if (e.method_42593(null, entity)) { applied = e; break; }
        }
    }

    /** The fog data of a mode: its slice of the buffer. */
    public com.mojang.blaze3d.buffers.GpuBufferSlice method_71109(class_4596 mode) {
        return field_60097.slice(mode.ordinal() * field_60096, field_60096);
    }

    /** Fog modes: none (the GUI), the world's. */
    public enum class_4596 {
        NONE, WORLD
    }
}
