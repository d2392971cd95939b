/*
 * Provides two HUD modules that run on the client tick. TimerHelper counts down the effects of a
 * server's special items, and HealingHelper shows a reminder to heal. Each tick method reads the
 * local player and stores state, either deadlines or an advice string, which visible and draw read
 * afterwards, so what is drawn reflects the last tick. Both render through the shared lines
 * helper, which also sets the module's width and height from the text.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * HUD-помощники: таймеры спецпредметов сервера и подсказка, когда пора лечиться.
 */
public final class ServerHelpers {

    /**
     * Предмет с таймером: id настройки, название, подстрока в имени предмета и
     * время действия по умолчанию, сек.
     */
    public record Timed(String id, String title, String match, int seconds) {}

    /**
     * Показывает, сколько ещё действуют спецпредметы. Таймер запускается, когда
     * предмет из основной руки израсходован при зажатой кнопке использования.
     */
    public static final class TimerHelper extends HudModule {

        /**
         * Server this set of timers belongs to; its title goes into the description, and available
         * checks it.
         */
        public final GameServer server;
        /**
         * The three arrays run parallel to items: index i holds that item's toggle, its duration
         * slider and its deadline in epoch milliseconds, where 0 means not running.
         */
        private final Timed[] items;
        private final Setting.Bool[] on;
        private final Setting.Slider[] time;
        private final long[] until;

        /** Имя предмета в руке на прошлом тике. */
        private String held = "";

        /**
         * Stack size in hand on the previous tick; a drop in it signals that one item was
         * consumed.
         */
        private int heldCount;

        /**
         * Each item gets a toggle and a 1–120 second slider that defaults to its seconds; the
         * slider is shown only while the toggle's draft value is on. finishSettings runs once,
         * after every setting has been added.
         */
        public TimerHelper(String id, String title, GameServer server, double size,
                           Timed... items) {
            super(id, title, server.title + ": сколько ещё действуют ваши спецпредметы. "
                    + "Время задаётся настройками", "flask", 0.02, size);
            this.server = server;
            this.items = items;
            on = new Setting.Bool[items.length];
            time = new Setting.Slider[items.length];
            until = new long[items.length];
            for (int i = 0; i < items.length; i++) {
                var b = new Setting.Bool(items[i].id, "Таймер: " + items[i].title, true);
                var s = new Setting.Slider(items[i].id + "Time",
                        items[i].title + " действует, сек", 1, 120, 1, items[i].seconds);
                on[i] = b;
                time[i] = s;
                settings.add(b);
                settings.add(s.showIf(() -> Draft.bool(b)));
            }
            finishSettings();
        }

        @Override
        public boolean available() {
            // Active only when GameServer.fits accepts this module's server.
            return GameServer.fits(server);
        }

        @Override
        public void tick() {
            class_310 client = class_310.method_1551();
            // With no player, the module off or the wrong server, tracking resets and every
            // deadline clears, so no stale countdown shows up later.
            if (client.field_1724 == null || !isActive() || !available()) {
                held = "";
                Arrays.fill(until, 0);
                return;
            }
            class_1799 hand = client.field_1724.method_6047();
            // Names are lowercased with the root locale, so each Timed.match has to be lowercase
            // to be found.
            String now = hand.method_7960() ? "" : hand.method_7964().getString().toLowerCase(Locale.ROOT);
            int count = hand.method_7947();
            // Предмет израсходован: без открытого экрана стек того же предмета
            // уменьшился или рука опустела, пока зажата кнопка использования
            boolean released = client.field_1755 == null && !held.isEmpty()
                    && (now.equals(held) && count < heldCount || now.isEmpty())
                    && client.field_1690.field_1904.method_1434();
            // Example: holding 3 and using one leaves 2 of the same name, so count < heldCount
            // holds; using the last one leaves the hand empty, which also counts.
            if (released) {
                // The first item whose match occurs in the previous tick's name wins. The loop
                // stops there even when that item's toggle is off, so a later item with an
                // overlapping match is not started.
                for (int i = 0; i < items.length; i++) {
                    if (held.contains(items[i].match)) {
                        if (on[i].value) {
                            // The deadline is now plus the slider's seconds, so a 30 s slider sets
                            // it 30000 ms ahead. Using the item again restarts the countdown
                            // instead of adding to it.
                            until[i] = System.currentTimeMillis() + (long) (time[i].value * 1000);
                        }
                        break;
                    }
                }
            }
            // Updated on every tick, consumption included, so a single use is detected only once.
            held = now;
            heldCount = count;
        }

        private boolean running() {
            // True as soon as any deadline is still in the future.
            for (long u : until) if (u > System.currentTimeMillis()) return true;
            return false;
        }

        @Override
        protected boolean visible(boolean edit) {
            // In edit mode the module stays visible with no timer running, so that it can be
            // positioned.
            return available() && (edit || running());
        }

        @Override
        protected void draw(class_332 graphics, float x, float y, boolean edit) {
            long now = System.currentTimeMillis();
            boolean idle = !running();
            List<String> lines = new ArrayList<>();
            // Без активных таймеров видны первые два с настроенным временем
            for (int i = 0; i < items.length; i++) {
                // When idle, indices 0 and 1 are listed whatever their toggles, or fewer when
                // there are fewer items. When running, only the items with future deadlines are
                // listed.
                if (idle ? i < 2 : until[i] > now) {
                    // Remaining time rounds up to whole seconds: 1200 ms left gives (1200 + 999) /
                    // 1000 = 2, and 1 ms gives 1, so a running timer never reads 0.
                    long sec = idle ? (int) time[i].value : (until[i] - now + 999) / 1000;
                    lines.add(items[i].title + ": " + sec + " с");
                }
            }
            lines(graphics, this, lines, x, y, k(), ink());
        }
    }

    /**
     * Напоминание, что пора выпить зелье исцеления или съесть яблоко. Само
     * ничего не использует.
     */
    public static final class HealingHelper extends HudModule {

        /**
         * When on, advice is given only while FastExp.fighting() returns true.
         */
        public final Setting.Bool pvpOnly = new Setting.Bool("pvpOnly", "Только в бою", false);
        /**
         * The three thresholds are compared against the summed value computed in tick, on a 1–20
         * range.
         */
        public final Setting.Slider potion = new Setting.Slider("potion",
                "Зелье исцеления: здоровья меньше", 1, 20, 1, 14);
        public final Setting.Slider enchanted = new Setting.Slider("enchanted",
                "Чарка: здоровья меньше", 1, 20, 1, 10);
        public final Setting.Slider gapple = new Setting.Slider("gapple",
                "Золотое яблоко: здоровья меньше", 1, 20, 1, 15);

        /** Совет на сейчас; пуст — совет не нужен. */
        private String advice = "";

        public HealingHelper() {
            super("healinghelper", "Healing Helper",
                    "Подсказка, когда пора выпить зелье или съесть яблоко. Сам ничего не использует",
                    "flask", 0.4, 0.62);
            for (var s : new Setting[]{pvpOnly, potion, enchanted, gapple}) settings.add(s);
            finishSettings();
        }

        @Override
        public void tick() {
            class_310 client = class_310.method_1551();
            // Cleared first, so that every early return below leaves no advice showing.
            advice = "";
            if (client.field_1724 == null || !isActive() || client.field_1724.method_68878()
                    || client.field_1724.method_7325()) return;
            if (pvpOnly.value && !FastExp.fighting()) return;
            // Both player values are added together, so 10 and 4 give 14, which is not below a
            // potion threshold of 14.
            float health = client.field_1724.method_6032() + client.field_1724.method_6067();
            boolean enchantedApple = false;
            boolean gapple = false;
            boolean potion = false;
            class_1661 inv = client.field_1724.method_31548();
            // Every inventory slot is scanned, and each kind is only recorded as present or
            // absent.
            for (int i = 0; i < inv.method_5439(); i++) {
                class_1799 s = inv.method_5438(i);
                if (s.method_7960()) continue;
                if (s.method_31574(class_1802.field_8367)) enchantedApple = true;
                else if (s.method_31574(class_1802.field_8463)) gapple = true;
                else if (s.method_31574(class_1802.field_8436) || s.method_31574(class_1802.field_8574)) {
                    String name = s.method_7964().getString().toLowerCase(Locale.ROOT);
                    if (name.contains("исцел") || name.contains("healing")) potion = true;
                }
            }
            // Only the first matching rule speaks, checked as enchanted apple, then potion, then
            // golden apple. Example with the default thresholds, 12 health and all three items
            // held: 12 < 10 fails, and 12 < 14 gives the potion advice.
            if (enchantedApple && health < enchanted.value)
                advice = "Пора съесть чарку";
            else if (potion && health < this.potion.value)
                advice = "Пора выпить зелье исцеления";
            else if (gapple && health < this.gapple.value)
                advice = "Пора съесть золотое яблоко";
        }

        @Override
        protected boolean visible(boolean edit) {
            return edit || !advice.isEmpty();
        }

        @Override
        protected void draw(class_332 graphics, float x, float y, boolean edit) {
            // In edit mode with no advice, a sample line is drawn so the module has a size while
            // it is being placed.
            lines(graphics, this, List.of(advice.isEmpty() ? "Пора съесть золотое яблоко" : advice),
                    x, y, k(), ink());
        }
    }

    /**
     * Рисует строки и подгоняет размер модуля под самую длинную из них.
     */
    private static void lines(class_332 graphics, HudModule m, List<String> lines,
                              float x, float y, float k, int ink) {
        // Everything scales by k. The width is the larger of 40k and the widest bold line plus 16k
        // of padding.
        float fs = 9 * k;
        float width = 40 * k;
        for (String line : lines) width = Math.max(width, Gfx.width(Gfx.Face.BOLD, line, fs) + 16 * k);
        m.w = width;
        // Height is 6k plus 13k per line, so two lines at k = 1 give 32.
        m.h = (6 + 13 * lines.size()) * k;
        for (int i = 0; i < lines.size(); i++) {
            // Text sits 8k from the left edge; baselines start 9.5k down and step 13k per line.
            Gfx.text(graphics, Gfx.Face.BOLD, lines.get(i), x + 8 * k,
                    y + (9.5f + 13 * i) * k, ink, fs);
        }
    }

    /**
     * Holds only nested types and a static helper, so it is never instantiated.
     */
    private ServerHelpers() {}
}
