// Stand-in for the draw context (DrawContext) under intermediary names: drawn text goes to the host's frame output.
package net.minecraft;

import net.minecraft.client.main.Host;

public class class_332 {
    /** Draws a string; returns the x after it. */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        Host.text(text);
        place(x, y, text);
        return x + font.method_1727(text);
    }
    public java.lang.Object method_25294(int a0, int a1, double a2, double a3, int a4) { return null; }
    /** Fills a rectangle with a color (nothing is rasterised in the stand-in). */
    public void method_25294(int x1, int y1, int x2, int y2, int color) {}
    /** Draws a text. */
    public void method_51439(net.minecraft.class_327 font, net.minecraft.class_2561 text, int x, int y, int color, boolean shadow) {
        Host.text(text.getString());
        place(x, y, text.getString());
    }
    public void method_71048() {}
    private final org.joml.Matrix3x2fStack pose = new org.joml.Matrix3x2fStack(16);
    /** Where the text lands on the screen, through the pose, for the start's clicks on drawn text. */
    private void place(int x, int y, String text) {
        org.joml.Vector2f p = pose.transformPosition(x, y, new org.joml.Vector2f());
        Host.place(Math.round(p.x), Math.round(p.y), text);
    }
    /** The GUI render state the draw calls fill. */
    private final class_11246<?> field_59826 = new class_11246<>();
    /** The 2D pose stack. */
    public org.joml.Matrix3x2fStack method_51448() { return pose; }
    public void method_52706(com.mojang.blaze3d.pipeline.RenderPipeline a0, net.minecraft.class_2960 a1, int a2, int a3, int a4, int a5) {}
    /** GUI height of the window. */
    public int method_51443() { return class_310.method_1551() != null ? class_310.method_1551().method_22683().method_4502() : 270; }
    /** GUI width of the window. */
    public int method_51421() { return class_310.method_1551() != null ? class_310.method_1551().method_22683().method_4486() : 480; }
    /** A textured region with its texture size and a colour (the float-UV form). */
    public void method_25293(com.mojang.blaze3d.pipeline.RenderPipeline pipeline, net.minecraft.class_2960 texture, int x, int y, float u, float v, int w, int h, int rw, int rh, int tw, int th, int color) {}
    /** Draws a text centred on x. */
    public void method_27534(net.minecraft.class_327 font, net.minecraft.class_2561 text, int x, int y, int color) { method_25300(font, text.getString(), x, y, color); }
    public void method_44380() {}
    public double method_44379(int a0, int a1, int a2, int a3) { return 0; }
    public double method_25296(int a0, int a1, int a2, int a3, int a4, int a5) { return 0; }
    public void method_51427(net.minecraft.class_1799 a0, int a1, int a2) {}
    public java.lang.Object method_25302(java.lang.Object a0, net.minecraft.class_2960 a1, int a2, int a3, float a4, float a5, int a6, int a7, int a8, int a9, int a10, int a11) { return null; }
    /** A stack's overlay: its count at the slot's lower right, where it is not 1. */
    public void method_51431(java.lang.Object a0, net.minecraft.class_1799 a1, int a2, int a3) {
        String count = String.valueOf(a1.method_7947());
        if (a1.method_7947() != 1 && !a1.method_7960()) method_51433((class_327) a0, count, a2 + 17 - ((class_327) a0).method_1727(count), a3 + 9, 0xFFFFFFFF, true);
    }
    public void method_25291(java.lang.Object a0, net.minecraft.class_2960 a1, int a2, int a3, float a4, float a5, int a6, int a7, int a8, int a9, int a10) {}
    public void method_70846(java.lang.Object a0, net.minecraft.class_2960 a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9) {}
    public java.lang.Object method_51438(net.minecraft.class_327 a0, java.lang.Object a1, int a2, int a3) { return null; }
    /** Draws a string with a shadow; returns the x after it. */
    public int method_25303(net.minecraft.class_327 font, java.lang.String text, int x, int y, int color) { return method_51433(font, text, x, y, color, true); }
    /** Draws a string centred on x. */
    public void method_25300(net.minecraft.class_327 font, java.lang.String text, int x, int y, int color) {
        Host.text(text);
        place(x - font.method_1727(text) / 2, y, text);
    }
    public java.lang.Object method_25290(java.lang.Object a0, net.minecraft.class_2960 a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9) { return null; }

}
