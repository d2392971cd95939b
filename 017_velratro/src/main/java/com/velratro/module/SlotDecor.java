package com.velratro.module;

import com.velratro.gui.Gfx;

import net.minecraft.class_1799;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Надстройка над клеткой слота: подсветка предмета, подсветка подобранного,
 * откаты, отметки менеджера инвентаря и замок слота хотбара.
 */
public final class SlotDecor {

    /**
     * s is the slot index. Pickup highlight needs s ≥ 0, and the lock icon only hotbar slots 0–8.
     */
    public static void draw(class_332 g, int x, int y, class_1799 stack, int s) {
        Gfx.beginGui();
        Gfx.setAlpha(1f);
        ScreenExtras.ItemHighlight.draw(g, x, y, stack);
        Gfx.beginGui();
        if (s >= 0) PickupLog.highlight(g, x, y, s);
        SlotCooldowns.draw(g, x, y, stack);
        InventoryManager.slot(g, x, y, s);
        if (s >= 0 && s < 9) SlotLock.icon(g, x, y, s);
        Gfx.beginGui();
    }

    /** Индекс 0..8, если стек лежит в хотбаре, иначе -1. */
    public static int hotbarIndex(class_1799 stack) {
        class_310 m = class_310.method_1551();
        if (m.field_1724 == null || stack.method_7960()) return -1;
        for (int i = 0; i < 9; i++)
            if (m.field_1724.method_31548().method_5438(i) == stack) return i;
        return -1;
    }

}
