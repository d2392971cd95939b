// Stand-in for the draw context (DrawContext) under intermediary names: drawn text goes to the host's frame output.
package net.minecraft;

import net.minecraft.client.main.Host;

public class class_332 {
    /** Draws a string; returns the x after it. */
    public int method_51433(class_327 font, String text, int x, int y, int color, boolean shadow) {
        Host.text(text);
        return x + font.method_1727(text);
    }
    public java.lang.Object method_25294(int a0, int a1, double a2, double a3, int a4) { return null; }
    public void method_51439(net.minecraft.class_327 a0, net.minecraft.class_2561 a1, int a2, int a3, int a4, boolean a5) {}
    public void method_71048() {}
    public org.joml.Matrix3x2fStack method_51448() { return null; }
    public void method_52706(com.mojang.blaze3d.pipeline.RenderPipeline a0, net.minecraft.class_2960 a1, int a2, int a3, int a4, int a5) {}
    public int method_51443() { return 0; }
    public int method_51421() { return 0; }
    public void method_25293(com.mojang.blaze3d.pipeline.RenderPipeline a0, net.minecraft.class_2960 a1, int a2, int a3, double a4, double a5, int a6, int a7, int a8, int a9, int a10, int a11, int a12) {}
    public java.lang.Object method_27534(net.minecraft.class_327 a0, net.minecraft.class_2561 a1, int a2, int a3, int a4) { return null; }
    public void method_44380() {}
    public double method_44379(int a0, int a1, int a2, int a3) { return 0; }
    public double method_25296(int a0, int a1, int a2, int a3, int a4, int a5) { return 0; }
    public void method_51427(net.minecraft.class_1799 a0, int a1, int a2) {}
    public java.lang.Object method_25302(java.lang.Object a0, net.minecraft.class_2960 a1, int a2, int a3, float a4, float a5, int a6, int a7, int a8, int a9, int a10, int a11) { return null; }
    public void method_51431(java.lang.Object a0, net.minecraft.class_1799 a1, int a2, int a3) {}
    public void method_25291(java.lang.Object a0, net.minecraft.class_2960 a1, int a2, int a3, float a4, float a5, int a6, int a7, int a8, int a9, int a10) {}
    public void method_70846(java.lang.Object a0, net.minecraft.class_2960 a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9) {}
    public java.lang.Object method_51438(net.minecraft.class_327 a0, java.lang.Object a1, int a2, int a3) { return null; }
    public java.lang.Object method_25303(net.minecraft.class_327 a0, java.lang.String a1, int a2, int a3, int a4) { return null; }
    public void method_25300(net.minecraft.class_327 a0, java.lang.String a1, int a2, int a3, int a4) {}
    public java.lang.Object method_25290(java.lang.Object a0, net.minecraft.class_2960 a1, int a2, int a3, int a4, int a5, int a6, int a7, int a8, int a9) { return null; }

}
