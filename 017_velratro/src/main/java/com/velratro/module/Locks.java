package com.velratro.module;

import net.minecraft.class_310;
import net.minecraft.class_4066;

/** Держит настройку частиц Minecraft на «Все» и предупреждает, если её поменяли.
 *  Вызываем каждый тик: дёшево, сравнение в пару строк. */
public final class Locks {

    /** Накапливаем предупреждения, чтобы не дёргать тост каждый тик. */
    private static final java.util.Set<String> pending = new java.util.LinkedHashSet<>();

    public static void tick(class_310 mc) {
        if (mc.field_1690 == null) return;
        class_4066 want = class_4066.field_18197;
        // This is checked and reset every tick. Because pending is a set, repeated resets before a
        // flush produce one message.
        if (mc.field_1690.method_42475().method_41753() != want) {
            mc.field_1690.method_42475().method_41748(want);
            pending.add("«Частицы» в Minecraft управляется velratro и возвращена на «Все»");
        }
    }

    /** Показать накопленные предупреждения (тост). */
    public static void flush() {
        if (pending.isEmpty()) return;
        // All pending messages go into one toast joined with "; ", then the set is cleared so each
        // is shown once.
        com.velratro.gui.Toasts.show(String.join("; ", pending), com.velratro.gui.Toasts.Kind.ERROR);
        pending.clear();
    }

    private Locks() {}
}
