package com.velratro.module;

import com.velratro.gui.Gfx;

import java.util.List;

import net.minecraft.class_1541;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_239;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3966;

/** Дополнительные HUD-модули. */
public final class HudExtras {
    private static void icon(class_332 c, class_1799 s, float x, float y, float k) {
        c.method_51448().pushMatrix();
        c.method_51448().translate(x, y);
        c.method_51448().scale(k, k);
        c.method_51427(s, 0, 0);
        c.method_51448().popMatrix();
        // Called after the item draw so later Gfx calls start again from the GUI state; every
        // caller draws text after an icon.
        Gfx.beginGui();
    }

    private HudExtras() {}

    // === HIT COUNTER — счётчик ударов, как скоро сбросится ===
    public static final class HitCounter extends HudModule {
        public final Setting.Slider reset = new Setting.Slider("reset", "Сбрасывать без ударов, сек", 1.0, 15.0, 1.0, 4.0);
        public final Setting.Bool onHurt = new Setting.Bool("onHurt", "Сбрасывать, когда ударили вас", true);
        private int hits;
        private long last;
        public static HitCounter INSTANCE;

        public HitCounter() {
            super("hitcounter", "Hit Counter", "Сколько ударов подряд вы нанесли",
                "target", 0.55, 0.52);
            INSTANCE = this;
            settings.add(reset); settings.add(onHurt);
            finishSettings();
        }

        /** Засчитывает удар, если он пришёлся по сущности. */
        public static void attacked(class_239 hr) {
            // Only entity hit results count. The static hook works through the most recently
            // constructed instance and does nothing before one exists.
            if (INSTANCE != null && INSTANCE.isActive()
                    && hr instanceof class_3966) {
                INSTANCE.hits++;
                INSTANCE.last = System.currentTimeMillis();
            }
        }

        @Override public void tick() {
            var mc = class_310.method_1551();
            // Resets on timeout (a slider value of 4.0 means 4000 ms since the last hit), when the
            // player is gone, or when hurt time is above zero and onHurt is on.
            if (hits > 0 && (System.currentTimeMillis() - last > reset.value * 1000.0
                    || mc.field_1724 == null || (onHurt.value && mc.field_1724.field_6235 > 0)))
                hits = 0;
        }

        @Override protected boolean visible(boolean editMode) { return editMode || hits > 0; }

        @Override protected void draw(class_332 c, float sx, float sy, boolean editMode) {
            Gfx.beginGui();
            // Edit mode shows 5 when no hits are counted, so the panel has a size to place.
            String txt = "Ударов: " + (editMode && hits == 0 ? 5 : hits);
            float k = k();
            // Text width plus 7k padding on each side.
            w = Gfx.width(Gfx.Face.BOLD, txt, 12f * k) + 14 * k;
            h = 20 * k;
            Gfx.text(c, Gfx.Face.BOLD, txt, sx + 7 * k, sy + h / 2, ink(), 12f * k);
        }
    }

    // === SATURATION — точное значение голода и насыщения ===
    public static final class Saturation extends HudModule {
        public Saturation() {
            super("saturation", "Saturation", "Точное значение голода и насыщения",
                "flask", 0.72, 0.94);
            finishSettings();
        }

        @Override protected void draw(class_332 c, float sx, float sy, boolean editMode) {
            var mc = class_310.method_1551();
            Gfx.beginGui();
            float k = k();
            // Sample text when there is no player, e.g. in the menu.
            String t = mc.field_1724 == null ? "20 · 5.0"
                : mc.field_1724.method_7344().method_7586() + " · "
                + String.format(java.util.Locale.ROOT, "%.1f", mc.field_1724.method_7344().method_7589());
            w = Gfx.width(Gfx.Face.BOLD, t, 11f * k) + 28 * k;
            h = 18 * k;
            icon(c, new class_1799(class_1802.field_8176), sx + 3 * k, sy + 1 * k, k);
            Gfx.text(c, Gfx.Face.BOLD, t, sx + 22 * k, sy + h / 2, ink(), 11f * k);
        }
    }

    // === TNT TIMER — когда взорвётся видимый тебе динамит ===
    public static final class TntTimer extends HudModule {
        public final Setting.Slider range = new Setting.Slider("range", "Дальность, блоков", 8.0, 48.0, 4.0, 24.0);
        private List<class_1541> cached = List.of();
        private long cachedAt = Long.MIN_VALUE;
        public TntTimer() {
            super("tnttimer", "TNT Timer",
                "Через сколько взорвётся динамит, который вам виден",
                "bolt", 0.42, 0.2);
            settings.add(range);
            finishSettings();
        }

        private java.util.List<class_1541> near() {
            var w = class_310.method_1551().field_1687;
            long t = w == null ? -1 : w.method_75260();
            // Both visible() and draw() call near(), so the search runs at most once per
            // world-time value. A missing world maps to -1, and the Long.MIN_VALUE start forces
            // the first search.
            if (t != cachedAt) { cachedAt = t; cached = search(); }
            return cached;
        }

        private java.util.List<class_1541> search() {
            var mc = class_310.method_1551();
            var list = new java.util.ArrayList<class_1541>();
            if (mc.field_1687 == null || mc.field_1724 == null) return list;
            for (var e : mc.field_1687.method_18112())
                if (e instanceof class_1541 tnt
                        && tnt.method_5739(mc.field_1724) <= range.value
                        && mc.field_1724.method_6057(tnt))
                    list.add(tnt);
            // Ascending fuse ticks, so the TNT that explodes first is at the top.
            list.sort(java.util.Comparator.comparingInt(class_1541::method_6969));
            // At most four rows, soonest fuse first. The sublist is a view of a list that nothing
            // else holds.
            return list.size() > 4 ? list.subList(0, 4) : list;
        }

        @Override protected boolean visible(boolean e) { return e || !near().isEmpty(); }

        @Override protected void draw(class_332 c, float sx, float sy, boolean editMode) {
            Gfx.beginGui();
            float k = k();
            float line = 18 * k;
            java.util.List<String> rows = new java.util.ArrayList<>();
            for (var tnt : near())
                rows.add(String.format(java.util.Locale.ROOT, "%.1f с", tnt.method_6969() / 20f));
            if (rows.isEmpty() && editMode) rows.add("3.2 с");
            w = 70 * k;
            h = rows.size() * line;
            for (int i = 0; i < rows.size(); i++) {
                icon(c, new class_1799(class_1802.field_8626), sx + 3 * k, sy + i * line + 1 * k, k);
                Gfx.text(c, Gfx.Face.BOLD, rows.get(i), sx + 24 * k, sy + i * line + line / 2, ink(), 11f * k);
            }
        }
    }

    // === TOTEM BAR — сколько тотемов в инвентаре + есть ли тотем в руке ===
    public static final class TotemBar extends HudModule {
        public final Setting.Bool hideZero = new Setting.Bool("hideZero", "Скрывать без тотемов", true);
        public TotemBar() {
            super("totembar", "Totem Bar",
                "Сколько тотемов в инвентаре и есть ли тотем в руке",
                "shield", 0.44, 0.82);
            settings.add(hideZero);
            finishSettings();
        }

        private int count() {
            var mc = class_310.method_1551();
            if (mc.field_1724 == null) return 0;
            int n = 0;
            for (int i = 0; i < mc.field_1724.method_31548().method_5439(); i++) {
                var s = mc.field_1724.method_31548().method_5438(i);
                if (s.method_31574(class_1802.field_8288)) n += s.method_7947();
            }
            return n;
        }

        @Override protected boolean visible(boolean editMode) { return editMode || !hideZero.value || count() > 0; }

        @Override protected void draw(class_332 c, float sx, float sy, boolean editMode) {
            var mc = class_310.method_1551();
            Gfx.beginGui();
            float k = k();
            // In edit mode an empty inventory shows a sample of 3 so the panel can be placed.
            int count = editMode && count() == 0 ? 3 : count();
            boolean held = mc.field_1724 != null && (mc.field_1724.method_6079()
                .method_31574(class_1802.field_8288)
                || mc.field_1724.method_6047().method_31574(class_1802.field_8288));
            w = 56 * k;
            h = 18 * k;
            icon(c, new class_1799(class_1802.field_8288), sx + 3 * k, sy + 1 * k, k);
            Gfx.text(c, Gfx.Face.BOLD, "x" + count, sx + 22 * k, sy + h / 2, ink(), 11f * k);
            // A 6k square with a 3k corner radius makes a dot: green if a totem is in either hand,
            // red otherwise.
            Gfx.rrect(c, sx + w - 10 * k, sy + 6 * k, 6 * k, 6 * k, 3 * k,
                held ? 0xFF45E07A : 0xFFFF4B4B);
        }
    }

    // === HOTKEYS — список функций с назначенными клавишами ===
    public static final class HotkeyList extends HudModule {
        public final Setting.Bool onlyOn = new Setting.Bool("onlyOn", "Только включённые функции", false);
        public HotkeyList() {
            super("hotkeys", "Hotkeys", "Список функций с назначенными клавишами",
                "keys", 0.86, 0.3);
            settings.add(onlyOn);
            finishSettings();
        }

        @Override protected void draw(class_332 c, float sx, float sy, boolean editMode) {
            Gfx.beginGui();
            float k = k();
            float line = 13 * k;
            float f = 10f * k;
            var rows = new java.util.ArrayList<String[]>();
            for (var m : ModuleManager.MODULES) {
                // A negative key means unbound. Hidden modules are never listed.
                if (m.keybind.key < 0 || m.hidden) continue;
                if (onlyOn.value && !m.enabled) continue;
                // The third field is "1" for enabled modules. Empty dims the name to 55% alpha.
                rows.add(new String[]{m.name, KeyNames.name(m.keybind.key), m.enabled ? "1" : ""});
            }
            if (rows.isEmpty() && editMode) rows.add(new String[]{"Zoom", "C", "1"});
            // Nothing to list outside edit mode, so the size collapses to zero.
            if (rows.isEmpty()) { w = 0; h = 0; return; }
            float wk = 0, wv = 0;
            for (var r : rows) {
                wk = Math.max(wk, Gfx.width(Gfx.Face.MEDIUM, r[0], f));
                wv = Math.max(wv, Gfx.width(Gfx.Face.MEDIUM, r[1], f));
            }
            // Widest name plus widest key plus 28k padding (8k on each side and a 12k gap), e.g.
            // k=1, names 40 and keys 8 wide gives 76.
            w = wk + wv + 28 * k;
            h = rows.size() * line + 8 * k;
            for (int i = 0; i < rows.size(); i++) {
                var r = rows.get(i);
                float y = sy + 4 * k + i * line + line / 2;
                Gfx.text(c, Gfx.Face.MEDIUM, r[0], sx + 8 * k, y, r[2].isEmpty() ? Gfx.a(ink(), 0.55f) : ink(), f);
                // The key is right-aligned 8k inside the right edge.
                Gfx.text(c, Gfx.Face.MEDIUM, r[1], sx + w - 8 * k - Gfx.width(Gfx.Face.MEDIUM, r[1], f), y, 0xFFB8BEC8, f);
            }
        }
    }
}
