// Stand-in for the game class net.minecraft.class_526 (the world list) under intermediary names: the saved worlds, Play
// (the first of them) and Back.
package net.minecraft;

/**
 * Play always loads the first saved world, and the world names are drawn as plain text; the game's
 * screen plays whichever world is selected in its list.
 */
public class class_526 extends net.minecraft.class_437 {
    private final class_437 parent;

    public class_526(net.minecraft.class_437 parent) {
        super(class_2561.method_43471("selectWorld.title"));
        this.parent = parent;
    }

    public class_526(net.minecraft.class_442 parent) {
        this((class_437) parent);
    }

    @Override
    protected void method_25426() {
        class_310 mc = field_22787;
        method_37063(class_4185.method_46430(class_2561.method_43471("selectWorld.select"), b -> {
            java.util.List<class_34> worlds = mc.method_1586().method_235();
            if (!worlds.isEmpty()) mc.method_41735().method_57784(worlds.get(0).method_248(), () -> mc.method_1507(this));
        }).method_46434(field_22789 / 2 - 154, field_22790 - 52, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43471("gui.back"), b -> mc.method_1507(parent))
                .method_46434(field_22789 / 2 + 4, field_22790 - 52, 150, 20).method_46431());
    }

    /** The worlds' names, then the buttons. */
    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        int y = 32;
        for (class_34 w : field_22787.method_1586().method_235()) {
            context.method_51433(field_22793, w.method_252() + " (" + w.method_248() + ")", field_22789 / 2 - 100, y, 0xFFFFFF, false);
            y += 36;
        }
        super.method_25394(context, mouseX, mouseY, delta);
    }
}
