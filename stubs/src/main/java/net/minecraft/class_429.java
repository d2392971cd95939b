// Stand-in for the game class net.minecraft.class_429 (the options screen) under intermediary names: its language,
// controls and resource packs entries and Done.
package net.minecraft;

public class class_429 extends net.minecraft.class_437 {
    private class_437 parent;
    private class_315 options;

    public class_429(net.minecraft.class_437 parent, java.lang.Object options) {
        super(class_2561.method_43471("options.title"));
        this.parent = parent;
        this.options = (class_315) options;
    }
    protected class_429() {}

    @Override
    protected void method_25426() {
        class_310 mc = field_22787;
        class_315 o = options != null ? options : mc.field_1690;
        // Only these four buttons are built in this stub, while the game's options screen also
        // offers video, sound and other entries.
        String[] keys = {"options.language", "options.controls", "options.resourcepack", "gui.done"};
        Runnable[] actions = {
            () -> mc.method_1507(new class_426(this, o, mc.method_1526())),
            () -> mc.method_1507(new class_6599(this, o)),
            () -> mc.method_1507(new class_5375(mc.method_1520(), packs -> {}, mc.method_1479(), class_2561.method_43471("resourcePack.title"))),
            () -> mc.method_1507(parent)};
        for (int i = 0; i < keys.length; i++) {
            Runnable action = actions[i];
            method_37063(class_4185.method_46430(class_2561.method_43471(keys[i]), b -> action.run())
                    .method_46434(field_22789 / 2 - 155 + i % 2 * 160, field_22790 / 6 + 24 * (i / 2), 150, 20).method_46431());
        }
    }
}
