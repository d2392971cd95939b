// Stand-in for blaze3d's main render target: the window-sized target the world and GUI draw into.
package com.mojang.blaze3d.pipeline;

public class MainTarget extends RenderTarget {
    public MainTarget(int width, int height) {
        super("Main", true);
        resize(width, height);
    }
}
