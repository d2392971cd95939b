// Stand-in for the game class net.minecraft.class_433 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_433 extends net.minecraft.class_437 {
    /** The pause menu's buttons: back to the game, options, disconnect. */
    @Override
    protected void method_25426() {
        String[] keys = {"menu.returnToGame", "menu.options", "menu.disconnect"};
        for (int i = 0; i < keys.length; i++) {
            boolean back = i == 0;
            class_4185 button = class_4185.method_46430(class_2561.method_43471(keys[i]), b -> { if (back) class_310.method_1551().method_1507(null); })
                    .method_46434(field_22789 / 2 - 102, field_22790 / 4 + 24 * (i + 1), 204, 20).method_46431();
            button.field_22763 = button.field_22764 = true;
            method_37063(button);
        }
    }
}
