/*
 * Each tick this decides whether the sprint key binding should be held, then presses or releases
 * it so the player sprints without holding the key. The decision starts from the module being
 * active with no screen open, method_5715 false and no ItemSwap.pausingMovement pause, and each
 * enabled setting can only veto it after that. The held flag records whether this module pressed
 * the binding, so it releases the binding once and only after its own press.
 */
package com.velratro.module;

import net.minecraft.class_310;

/** Sprints for you while you walk forward, without holding the sprint key. */
public final class AutoSprint extends Module {
    public static AutoSprint INSTANCE;

    /**
     * Index 0 limits sprinting to ticks when field_1894 is pressed, and the default index 1
     * sprints whenever the other checks pass.
     */
    public final Setting.Mode mode = new Setting.Mode("mode", "Когда бежать", 1,
            "Только при движении вперёд", "Всегда");
    public final Setting.Bool hunger = new Setting.Bool("hunger", "Не бежать при малом голоде", false);
    public final Setting.Bool useItem = new Setting.Bool("useItem", "Не бежать при использовании предмета", true);
    public final Setting.Bool inWater = new Setting.Bool("inWater", "Бежать в воде", true);

    /**
     * True only while this module has set the sprint binding down; with no player or options it is
     * cleared without touching the binding.
     */
    private boolean held;

    public AutoSprint() {
        super("autosprint", "Auto Sprint", "Сам включает бег, когда вы идёте вперёд: без зажатия клавиши бега", "sprint");
        INSTANCE = this;
        keybind.key = -1;

        settings.add(mode);
        settings.add(hunger);
        settings.add(useItem);
        settings.add(inWater);
        finishSettings();
    }

    @Override
    public void tick() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1690 == null) {
            this.held = false;
            return;
        }

        boolean want = this.isActive() && client.field_1755 == null
                && !client.field_1724.method_5715() && !ItemSwap.pausingMovement();
        if (want && this.mode.index == 0) {
            want = client.field_1690.field_1894.method_1434();
        }
        // With hunger on, a method_7586 value of 6 or less blocks sprinting unless field_7478 is
        // set: 6 vetoes, 7 passes.
        if (want && this.hunger.value
                && client.field_1724.method_7344().method_7586() <= 6
                && !client.field_1724.method_31549().field_7478) {
            want = false;
        }
        if (want && this.useItem.value && client.field_1724.method_6115()) {
            want = false;
        }
        if (want && !this.inWater.value && client.field_1724.method_5799()) {
            want = false;
        }

        // The press is reasserted every wanted tick, and it is released only when held, so a key
        // this module never pressed is left alone.
        if (want) {
            client.field_1690.field_1867.method_23481(true);
            this.held = true;
        } else if (this.held) {
            client.field_1690.field_1867.method_23481(false);
            this.held = false;
        }
    }
}
