// Stand-in for com.mojang.blaze3d.buffers.GpuBuffer: the members 017_velratro calls, holding state, neutral return values.
package com.mojang.blaze3d.buffers;

public class GpuBuffer {
    public java.lang.Object slice(long a0, java.lang.Object a1) { return null; }
}
