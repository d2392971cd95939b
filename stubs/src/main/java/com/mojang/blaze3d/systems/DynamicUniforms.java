// Stand-in for blaze3d's per-draw uniform writer (26.1): each transform written gets its own slice; kept, not uploaded.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.buffers.GpuBuffer;
import com.mojang.blaze3d.buffers.GpuBufferSlice;
import org.joml.Matrix4fc;
import org.joml.Vector3fc;
import org.joml.Vector4fc;

public class DynamicUniforms {
    /** Size of one transform block: model-view, colour modulator, offset and texture matrix. */
    public static final int TRANSFORM_SIZE = 160;
    public int written;

    public GpuBufferSlice writeTransform(Matrix4fc modelView, Vector4fc colorModulator, Vector3fc modelOffset, Matrix4fc textureMatrix) {
        written++;
        return new GpuBuffer(TRANSFORM_SIZE).slice();
    }
}
