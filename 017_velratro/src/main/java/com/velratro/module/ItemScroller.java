package com.velratro.module;

import java.util.Iterator;
import java.util.LinkedHashSet;

import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_465;
import net.minecraft.class_481;

/** Item Scroller: hold the key combo and sweep the cursor over the slots - every slot it crosses
 *  is shift-clicked, one per delay interval, in any open container. */
public final class ItemScroller extends Module {
    /**
     * Set by the constructor, so it points at the most recently built instance.
     */
    public static ItemScroller INSTANCE;

    public final Setting.Slider delay = new Setting.Slider("delay", "Задержка между предметами, мс", 1, 1000, 1, 60);

    /** Default hold combo: left shift + a mouse button. */
    private static final int SHIFT_LEFT = KeyInput.combo(org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT, 1000);
    public final Setting.Combo activation = new Setting.Combo("activation", "Чем переносить (зажать)", SHIFT_LEFT);

    private final LinkedHashSet<Integer> queue = new LinkedHashSet<>();
    private class_465<?> active;
    private int lastIdx = -1;
    private long last;
    private double lastX, lastY;
    private boolean wasHeld;

    public ItemScroller() {
        super("itemscroller", "Item Scroller",
              "Зажмите выбранное сочетание и ведите мышью по слотам: предметы переносятся сами, в любом инвентаре",
              "swap");
        INSTANCE = this;
        keybind.key = -1; // no toggle key - the hold combo is the activation setting
        enabled = true;
        alwaysOn = true; // holding the combo is the on-switch, no enable step
        settings.add(activation);
        settings.add(delay);
        finishSettings();
    }

    /** Every client tick: drag inside an open container, otherwise drop the state. */
    @Override public void tick() {
        // Any screen other than a container screen, including no screen at all, drops the drag.
        var s = class_310.method_1551().field_1755;
        if (s instanceof class_465<?> hs) frame(hs);
        else reset();
    }

    /** Drops the in-progress drag. */
    private void reset() { wasHeld = false; lastIdx = -1; queue.clear(); active = null; }

    /** The slot under the mouse cursor. */
    public static class_1735 hovered(class_465<?> hs) {
        return at(hs, mouseX(), mouseY());
    }

    /** Converts the window mouse position into GUI coordinates. */
    private static double mouseX() {
        class_310 mc = class_310.method_1551();
        // Window pixels to scaled GUI pixels. For example, mouse x 800 in a 1920-wide window with
        // a 960-wide GUI gives 400.
        return mc.field_1729.method_1603() * mc.method_22683().method_4486() / mc.method_22683().method_4480();
    }

    private static double mouseY() {
        class_310 mc = class_310.method_1551();
        return mc.field_1729.method_1604() * mc.method_22683().method_4502() / mc.method_22683().method_4507();
    }

    /** The enabled slot at a GUI coordinate, with a one-pixel margin around each slot. */
    private static class_1735 at(class_465<?> hs, double mx, double my) {
        var mixin = (ContainerInfo) hs;
        for (class_1735 s : hs.method_17577().field_7761) {
            if (!s.method_7682()) continue;
            // Hit box runs from -1 to 16 inclusive on each axis around a 16-pixel slot. The first
            // enabled slot in list order wins.
            double dx = mx - (mixin.bl$left() + s.field_7873), dy = my - (mixin.bl$top() + s.field_7872);
            if (dx >= -1 && dx < 17 && dy >= -1 && dy < 17) return s;
        }
        return null;
    }

    /** While the combo is held with an empty cursor, queues the slots the mouse crosses and
     *  shift-clicks one of them per delay interval. */
    public void frame(class_465<?> hs) {
        class_310 mc = class_310.method_1551();
        int key = activation.key;
        // Any of these ends the drag: combo unset or released, no player or interaction manager,
        // the creative inventory, or a stack held on the cursor.
        if (key < 0 || !KeyInput.isDown(mc.method_22683(), key) || mc.field_1724 == null || mc.field_1761 == null
            || hs instanceof class_481
            || !hs.method_17577().method_34255().method_7960()) { reset(); return; }
        double mx = mouseX(), my = mouseY();
        // A new hold, or a different screen, restarts from the cursor position so no path is
        // traced from an old point.
        if (!wasHeld || hs != active) { reset(); wasHeld = true; active = hs; lastX = mx; lastY = my;
            var at = at(hs, mx, my);
            // Seed the slot under the cursor where the hold starts. With shift + a mouse button
            // the press itself already acts on that slot, so it isn't queued again.
            var kc = key % 10000;
            // The combo packs the modifier key in key / 10000 and the main key in key % 10000. Low
            // codes 1000 and 1001 with left shift count as shift + click.
            boolean shiftClick = key / 10000 == org.lwjgl.glfw.GLFW.GLFW_KEY_LEFT_SHIFT && kc >= 1000 && kc <= 1001;
            if (at != null) { lastIdx = at.field_7874; if (!shiftClick) queue.add(at.field_7874); }
        }
        // Walk the path in ~4px steps so fast moves don't skip slots.
        int steps = Math.max(1, (int) Math.ceil(Math.hypot(mx - lastX, my - lastY) / 4));
        for (int i = 1; i <= steps; i++) {
            var s = at(hs, lastX + (mx - lastX) * i / steps, lastY + (my - lastY) * i / steps);
            // Leaving all slots clears lastIdx, so re-entering the same slot queues it again. The
            // set ignores a slot already waiting.
            if (s == null) lastIdx = -1;
            else { if (s.field_7874 != lastIdx) queue.add(s.field_7874); lastIdx = s.field_7874; }
        }
        lastX = mx; lastY = my;
        long now = System.currentTimeMillis();
        // At most one click per delay. `last` survives reset(), so the interval also spans
        // separate holds.
        if (queue.isEmpty() || now - last < (long) delay.value) return;
        Iterator<Integer> it = queue.iterator();
        while (it.hasNext()) {
            // Stale indices and emptied slots are dropped without spending the interval. The loop
            // moves on to the next queued slot.
            int q = it.next(); it.remove();
            if (q < hs.method_17577().field_7761.size() && hs.method_17577().method_7611(q).method_7681()) {
                // Button 0 with quick-move is the shift-click.
                mc.field_1761.method_2906(hs.method_17577().field_7763, q, 0, class_1713.field_7794, mc.field_1724);
                last = now; return;
            }
        }
    }
}
