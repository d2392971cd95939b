// Stand-in for the progress screen (ProgressScreen) under intermediary names: a header and a stage while the world opens.
package net.minecraft;

public class class_435 extends net.minecraft.class_437 {
    private class_2561 header, stage;

    public class_435(boolean clearScreenAfterStop) {}

    /** Starts a task shown under this header. */
    public void method_15412(class_2561 header) { this.header = header; }

    /** The task's current stage. */
    public void method_15414(class_2561 stage) { this.stage = stage; }

    /** Draws the header and the stage. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        if (header != null) context.method_27534(field_22793, header, field_22789 / 2, 70, 0xFFFFFF);
        if (stage != null) context.method_27534(field_22793, stage, field_22789 / 2, 90, 0xFFFFFF);
    }
}
