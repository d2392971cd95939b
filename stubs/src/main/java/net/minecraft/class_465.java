// Stand-in for the game class net.minecraft.class_465 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_465<T> extends net.minecraft.class_437 {
    /** The menu the screen shows (none for a screen made without one). */
    private net.minecraft.class_1703 handler;
    public class_465() {}
    public class_465(net.minecraft.class_1703 handler, net.minecraft.class_1661 inventory, net.minecraft.class_2561 title) {
        super(title);
        this.handler = handler;
    }
    public net.minecraft.class_1703 method_17577() { return handler; }
    /** The container panel: left, top, width and height (the game lays it out on init). */
    protected int field_2776, field_2800, field_2792 = 176, field_2779 = 166;
    /** Draws the screen (the stand-in draws the widgets only). */
    @Override
    public void method_25394(net.minecraft.class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        if (method_17577() != null) for (net.minecraft.class_1735 slot : method_17577().field_7761) method_2385(context, slot, mouseX, mouseY);
    }
    /** Draws one slot (the stand-in draws nothing of its own). */
    protected void method_2385(net.minecraft.class_332 context, net.minecraft.class_1735 slot, int mouseX, int mouseY) {}
    /** Closing the screen closes its menu (class_746.method_7346). */
    @Override
    public void method_25419() {
        net.minecraft.class_310 client = net.minecraft.class_310.method_1551();
        if (client.field_1724 != null && client.field_1755 == this) client.field_1724.method_7346();
        else super.method_25419();
    }
    /** A mouse click on the screen. */
    @Override
    public boolean method_25402(net.minecraft.class_11909 click, boolean doubled) { return super.method_25402(click, doubled); }
}
