// Stand-in for the game class net.minecraft.class_419 (the disconnect screen) under intermediary names: the reason and a
// button back to the screen the connection started from.
package net.minecraft;

public class class_419 extends net.minecraft.class_437 {
    /** Why the connection ended. */
    private net.minecraft.class_9812 field_52131 = new net.minecraft.class_9812(net.minecraft.class_2561.method_43470("Disconnected"));
    private class_437 parent;

    public class_419() {}
    public class_419(net.minecraft.class_2561 reason) { this.field_52131 = new net.minecraft.class_9812(reason); }

    public class_419(class_437 parent, class_2561 title, class_2561 reason) {
        super(title);
        this.parent = parent;
        this.field_52131 = new class_9812(reason);
    }

    /** Back to the server list (or the title screen). */
    @Override
    protected void method_25426() {
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.toMenu"), b -> field_22787.method_1507(parent != null ? parent : new class_442()))
                .method_46434(field_22789 / 2 - 100, field_22790 / 2 + 20, 200, 20).method_46431());
    }

    /** The reason, then the button. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        context.method_51433(field_22793, field_52131.comp_2853().getString(), field_22789 / 2 - 100, field_22790 / 2 - 10, 0xFFFFFF, false);
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
