// Stand-in for the game class net.minecraft.class_433 (the pause screen) under intermediary names: its menu buttons, or
// only the paused title.
package net.minecraft;

public class class_433 extends net.minecraft.class_437 {
    private final boolean showMenu;

    public class_433(boolean showMenu) {
        super(class_2561.method_43471(showMenu ? "menu.game" : "menu.paused"));
        this.showMenu = showMenu;
    }

    public class_433() {
        this(true);
    }

    /** The pause menu's buttons: back to the game, options, and save and quit to title (disconnect on a server). */
    @Override
    protected void method_25426() {
        if (!showMenu) return;
        class_310 mc = field_22787;
        String[] keys = {"menu.returnToGame", "menu.options", mc.method_1576() != null ? "menu.returnToMenu" : "menu.disconnect"};
        Runnable[] actions = {
            () -> mc.method_1507(null),
            () -> mc.method_1507(new class_429(this, mc.field_1690)),
            () -> {
                net.minecraft.client.main.IntermediaryGame.leave();
                mc.method_1507(new class_442());
            }};
        for (int i = 0; i < keys.length; i++) {
            Runnable action = actions[i];
            method_37063(class_4185.method_46430(class_2561.method_43471(keys[i]), b -> action.run())
                    .method_46434(field_22789 / 2 - 102, field_22790 / 4 + 24 * (i + 1), 204, 20).method_46431());
        }
    }
}
