// Stand-in for the game's screen base class (Screen) under intermediary names.
package net.minecraft;

public abstract class class_437 {
    protected final class_2561 field_22785;
    protected class_310 field_22787;
    public int field_22789;
    public int field_22790;
    protected class_327 field_22793 = new class_327();
    private final java.util.List<Object> children = new java.util.ArrayList<>();

    protected class_437() {
        this(class_2561.method_43470(""));
    }

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    /** Sets the client and size, then rebuilds the widgets. */
    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22789 = width;
        this.field_22790 = height;
        this.children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    /** Draws the widgets (buttons show their label). */
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (Object c : children) {
            if (c instanceof class_4185 b) context.method_51433(field_22793, "[" + b.method_25369().getString() + "]", b.x, b.y, 0xFFFFFF, false);
        }
    }

    /** The background: the menu panorama while no world is joined. */
    public void method_25420(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22787 == null || field_22787.field_1687 == null) method_57728(context, delta);
    }

    /** Draws the menu panorama (nothing to draw in the stand-in). */
    protected void method_57728(class_332 context, float delta) {
    }

    public boolean method_25422() {
        return true;
    }

    /** Closes this screen. */
    public void method_25419() {
        if (field_22787 != null && field_22787.field_1755 == this) field_22787.method_1507(null);
    }

    protected <T> T method_37063(T child) {
        children.add(child);
        return child;
    }

    @SuppressWarnings("unchecked")
    public java.util.List<class_364> method_25396() {
        return (java.util.List<class_364>) (java.util.List<?>) children;
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        return false;
    }

    public class_2561 method_25440() {
        return field_22785;
    }
    public void method_57734(net.minecraft.class_332 a0) {}
    public boolean method_25403(net.minecraft.class_11909 a0, double a1, double a2) { return false; }
    public boolean method_25406(net.minecraft.class_11909 a0) { return false; }
    public boolean method_16803(net.minecraft.class_11908 a0) { return false; }
    /** Ticks the screen. */
    public void method_25393() {}
    /** The screen is being left. */
    public void method_25432() {}
    /** A click: the left button presses the button under the mouse. */
    public boolean method_25402(net.minecraft.class_11909 click, boolean doubled) {
        for (Object c : java.util.List.copyOf(children)) {
            if (c instanceof class_4185 b && click.method_74245() == 0 && click.comp_4798() >= b.x && click.comp_4798() < b.x + b.width
                && click.comp_4799() >= b.y && click.comp_4799() < b.y + b.height) {
                b.method_25306();
                return true;
            }
        }
        return false;
    }
    /** Escape closes the screen when it allows it. */
    public boolean method_25404(net.minecraft.class_11908 input) {
        if (input.comp_4795() == 256 && method_25422()) { method_25419(); return true; }
        return false;
    }
    public boolean method_25400(net.minecraft.class_11905 input) { return false; }


    /** Whether the game pauses while this screen is open. */
    public boolean method_25421() { return true; }
    /** Sets the size again and rebuilds the widgets (the client stays). */
    public void method_25423(int width, int height) { method_25423(field_22787 != null ? field_22787 : class_310.method_1551(), width, height); }
}
