// Stand-in for the 26.3 GPU API's render pass: records the pipeline, bindings and indexed draws made through it (no GPU here).
package com.mojang.renderpearl.api.commands;

public class RenderPass implements AutoCloseable {
    /** Indexed draws made through every pass: the count the stand-in keeps of the GPU's work. */
    public static int draws;

    private final String label;
    private Object pipeline;
    private boolean closed;

    public RenderPass(String label) { this.label = label; }

    public void setPipeline(Object pipeline) { this.pipeline = pipeline; }

    public void drawIndexed(int indexCount, int instances, int firstIndex, int baseVertex, int firstInstance) {
        if (closed) throw new IllegalStateException("render pass " + label + " is closed");
        draws++;
    }

    @Override
    public void close() { closed = true; }
}
