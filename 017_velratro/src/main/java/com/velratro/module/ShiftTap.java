package com.velratro.module;

import net.minecraft.class_1297;
import net.minecraft.class_1429;
import net.minecraft.class_1657;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3966;

/**
 * После удачного удара короткий Shift. Нажатие идёт через setDown, но только
 * после attacked() и только по выбранным целям.
 */
public final class ShiftTap extends Module {

    public static ShiftTap INSTANCE;

    public final Setting.Slider delay = new Setting.Slider("delay",
            "Задержка перед Shift, мс", 1, 250, 1, 25);
    public final Setting.Slider duration = new Setting.Slider("duration",
            "Длительность Shift, мс", 1, 400, 1, 70);
    public final Setting.Bool players = new Setting.Bool("players", "Работать на игроках", true);
    public final Setting.Bool teammates = new Setting.Bool("teammates",
            "Работать на тиммейтах и союзниках", true);
    public final Setting.Bool animals = new Setting.Bool("animals", "Работать на животных", false);
    public final Setting.Bool noJump = new Setting.Bool("noJump", "Не работать в прыжке", false);
    public final Setting.Bool noSprint = new Setting.Bool("noSprint", "Не работать при беге", false);

    private long pressAt, releaseAt;
    private boolean pressing;

    public ShiftTap() {
        super("shifttap", "Shift Tap",
                "После успешного удара коротко нажимает Shift: на земле, в прыжке и на бегу", "sprint");
        INSTANCE = this;
        keybind.key = -1;
        for (Setting s : new Setting[]{delay, duration, players, teammates, animals, noJump, noSprint})
            settings.add(s);
        finishSettings();
    }

    /** Вызывается после удара: если цель подходит, планирует нажатие Shift. */
    public static void attacked() {
        ShiftTap t = INSTANCE;
        class_310 m = class_310.method_1551();
        // Stops without scheduling when no instance exists yet, the module is off, or there is no
        // player or crosshair target.
        if (t == null || !t.enabled || m.field_1724 == null || m.field_1765 == null) return;
        if (!(m.field_1765 instanceof class_3966 ehr)) return;
        class_1297 hit = ehr.method_17782();
        if (hit instanceof class_1657 p) {
            // Counts as a teammate when method_5722 says so or both players share the same
            // non-null team. For teammates the "teammates" toggle applies instead of "players".
            boolean team = m.field_1724.method_5722(p)
                    || m.field_1724.method_5781() != null && m.field_1724.method_5781() == p.method_5781();
            if (team ? !t.teammates.value : !t.players.value) return;
        } else if (hit instanceof class_1429) {
            if (!t.animals.value) return;
        } else return;

        // условия обязательно ДО нажатия, не после
        if (t.noJump.value && !m.field_1724.method_24828()) return;
        if (t.noSprint.value && m.field_1724.method_5624()) return;

        // Slider milliseconds to nanoseconds. With delay 25 and duration 70, the press starts 25
        // ms after the hit and ends 70 ms later. A new hit overwrites both times.
        t.pressAt = System.nanoTime() + (long) (t.delay.value * 1_000_000);
        t.releaseAt = t.pressAt + (long) (t.duration.value * 1_000_000);
    }

    @Override
    public void tick() {
        class_310 m = class_310.method_1551();
        // With a screen open or the module off, any held press is let go and the schedule is
        // dropped.
        if (m.field_1724 == null || m.field_1755 != null || !enabled) { release(m); return; }
        long now = System.nanoTime();
        // Presses only inside the window. If a whole window falls between two ticks, nothing is
        // pressed.
        if (!pressing && pressAt > 0 && now >= pressAt && now < releaseAt) {
            m.field_1690.field_1832.method_23481(true);
            pressing = true;
        }
        if (pressing && now >= releaseAt) release(m);
    }

    private void release(class_310 m) {
        // Only a press this module made is released, so a Shift it never pressed is left alone.
        if (pressing && m.field_1690 != null) {
            m.field_1690.field_1832.method_23481(false);
            class_304.method_1424();
        }
        pressing = false;
        releaseAt = 0;
        pressAt = 0;
    }

    @Override
    protected void onToggle() {
        // Turning off mid-press releases Shift at once.
        if (!enabled) release(class_310.method_1551());
    }
}
