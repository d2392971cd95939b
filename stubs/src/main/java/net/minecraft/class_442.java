// Stand-in for the game class net.minecraft.class_442 (the title screen) under intermediary names: its menu buttons.
package net.minecraft;

public class class_442 extends net.minecraft.class_437 {
    public class_442() {
        super(class_2561.method_43471("narrator.screen.title"));
    }

    /** Singleplayer (the world list), Multiplayer (the server list), Options and Quit. */
    @Override
    protected void method_25426() {
        class_310 mc = field_22787;
        String[] keys = {"menu.singleplayer", "menu.multiplayer", "menu.options", "menu.quit"};
        Runnable[] actions = {
            () -> mc.method_1507(new class_526(this)),
            () -> mc.method_1507(new class_500(this)),
            () -> mc.method_1507(new class_429(this, mc.field_1690)),
            mc::method_1592};
        for (int i = 0; i < keys.length; i++) {
            Runnable action = actions[i];
            method_37063(class_4185.method_46430(class_2561.method_43471(keys[i]), b -> action.run())
                    .method_46434(field_22789 / 2 - 100, field_22790 / 4 + 48 + 24 * i, 200, 20).method_46431());
        }
    }
}
