// Stand-in for the game class net.minecraft.class_425 (the resource-loading overlay) under intermediary names: a fill in
// the brand colour, the logo and the progress bar, drawn over the screen until loading is done.
package net.minecraft;

public class class_425 extends class_4071 {
    private static final class_2960 LOGO = class_2960.method_60656("textures/gui/title/mojangstudios.png");
    private static final java.util.function.IntSupplier BRAND = () -> 0xFFEF323D;
    /** Loading progress, 0 to 1. */
    private float field_17770;
    /** When the fade-out began (ms), -1 while loading. */
    private long field_17771 = -1L;

    public void method_25394(class_332 g, int mouseX, int mouseY, float delta) {
        int w = g.method_51421(), h = g.method_51443();
        g.method_25294(0, 0, w, h, BRAND.getAsInt());
        g.method_25293(class_10799.field_56883, LOGO, w / 2 - 60, h / 2 - 30, 0f, 0f, 120, 60, 120, 60, 120, 60, -1);
        method_18103(g, w / 2 - 60, h / 2 + 40, w / 2 + 60, h / 2 + 50, 1f);
    }

    /** The progress bar. */
    private void method_18103(class_332 g, int x1, int y1, int x2, int y2, float alpha) {
        g.method_25294(x1, y1, x1 + Math.round((x2 - x1) * field_17770), y2, -1);
    }

    /** Loading is done: the bar is full and the fade-out begins. */
    public void done() {
        field_17770 = 1f;
        field_17771 = class_156.method_658();
    }
}
