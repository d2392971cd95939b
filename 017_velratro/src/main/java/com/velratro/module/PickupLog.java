/*
 * Detects item pickups by comparing each inventory slot with its snapshot from the previous tick.
 * A rise in one slot counts only as far as the total of that item across the inventory also rose,
 * so moving items between slots is not logged. Counting pauses while a class_465 screen is open or
 * the cursor holds a stack, and for five ticks afterwards. Each pickup adds or merges a row in a
 * newest-first log and stamps the slot's time for highlight. visible drops expired rows, and draw
 * lays out the newest rows with slide-in and fade.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1661;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_465;

/**
 * Лог подбора: что и сколько подобрано, с подсветкой слота, куда пришёл предмет.
 */
public final class PickupLog extends HudModule {

    /**
     * Set by the constructor; highlight reads it to reach the module from a static context.
     */
    public static PickupLog INSTANCE;

    /**
     * Newest row first; add inserts at index 0 and keeps at most 24 rows, and visible removes
     * expired ones.
     */
    private final List<Row> log = new ArrayList<>();

    public final Setting.Slider seconds = new Setting.Slider("seconds", "Сколько строка видна, сек", 1, 20, 1, 5);
    public final Setting.Slider rows = new Setting.Slider("rows", "Сколько строк", 1, 12, 1, 6);
    public final Setting.Bool names = new Setting.Bool("names", "Названия предметов", true);
    public final Setting.Bool total = new Setting.Bool("total", "Сколько всего в инвентаре", false);
    public final Setting.Bool merge = new Setting.Bool("merge", "Складывать одинаковые в одну строку", true);
    public final Setting.Bool fade = new Setting.Bool("fade", "Плавное исчезновение", true);
    public final Setting.Bool mark = new Setting.Bool("mark", "Подсвечивать слот", true);
    public final Setting.Mode markColor = new Setting.Mode("markColor", "Цвет подсветки слота", 2, Palette.NAMES);
    public final Setting.Slider markSeconds = new Setting.Slider("markSeconds", "Сколько подсвечивать, сек", 1, 60, 1, 10);
    public final Setting.Bool separate = new Setting.Bool("separate", "Свой фон у каждого предмета", false);

    public final Setting.Slider gap = new Setting.Slider("gap", "Расстояние между строками", 0, 12, 1, 3);
    public final Setting.Bool slide = new Setting.Bool("slide", "Новые строки выезжают", true);

    /** Когда каждый слот последний раз получил подобранное. */
    private final long[] marked = new long[41];

    /**
     * False until one full snapshot is taken. After a reset, the next tick only records the
     * inventory, so items already held are not logged as pickups.
     */
    private boolean ready;
    /** Сколько тиков ещё не считать подбор после закрытия окна или освобождения курсора. */
    private int wait;

    /** Слоты на прошлом тике. */
    private final class_1799[] before = new class_1799[41];

    public PickupLog() {
        super("pickuplog", "Pickup Log", "Что вы подобрали и сколько, с подсветкой слота в инвентаре", "stack",
                0.8, 0.62);
        INSTANCE = this;
        for (Setting setting : new Setting[]{seconds, rows, names, total, merge, fade,
                separate, gap, slide, mark, markColor, markSeconds})
            settings.add(setting);
        gap.showIf(() -> Draft.bool(separate));
        markColor.showIf(() -> Draft.bool(mark));
        markSeconds.showIf(() -> Draft.bool(mark));
        finishSettings();
    }

    @Override
    public void tick() {
        class_310 client = class_310.method_1551();
        // With no player or an inactive module, the log is cleared and ready drops. Counting
        // resumes only after a fresh snapshot.
        if (client.field_1724 == null || !isActive()) {
            ready = false;
            log.clear();
            return;
        }

        class_1661 inventory = client.field_1724.method_31548();

        // пока открыт экран с контейнером или что-то лежит на курсоре — подбор не считаем,
        // и ещё 5 тиков после этого
        class_437 screen = client.field_1755;
        boolean open = screen instanceof class_465<?>
                || !client.field_1724.field_7512.method_34255().method_7960();
        // Each open tick resets wait to 5. Once closed, wait goes 4, 3, 2, 1, 0, and counting
        // resumes on the fifth closed tick, because the check below runs after the decrement.
        if (open)
            wait = 5;
        else if (wait > 0)
            wait--;

        // Capped at 41 to match the marked and before arrays; slots past that are never scanned.
        int limit = Math.min(41, inventory.method_5439());
        if (ready && !open && wait == 0)
            for (int i = 0; i < limit; i++) {
                class_1799 sees = inventory.method_5438(i);
                class_1799 was = before[i];

                // если в слоте была другая вещь — прибавилась вся стопка
                if (sees.method_7960()) continue;
                // A matching item yields the difference, so 10 becoming 14 gives 4. A different
                // item or an empty previous slot counts the whole stack.
                int gained = was != null && same(sees, was) ? sees.method_7947() - was.method_7947()
                        : sees.method_7947();
                if (gained <= 0) continue;

                // прибавка по всему инвентарю: перекладывание между слотами подбором не считается
                int fresh = Math.min(gained, count(sees, true) - count(sees, false));
                if (fresh <= 0) continue;

                add(sees.method_7972(), fresh);
                marked[i] = System.currentTimeMillis();
                // уже учтённая прибавка не входит в подбор следующих слотов на этом тике
                before[i] = sees.method_7972();
            }

        // на следующем тике это уже будет прошлое состояние инвентаря
        for (int i = 0; i < limit; i++)
            before[i] = inventory.method_5438(i).method_7972();
        ready = true;
    }

    /** Одна и та же вещь: предметы равны и отображаемое имя совпадает. */
    private static boolean same(class_1799 a, class_1799 b) {
        // Equal items with different display names, such as a renamed stack, count as different
        // things.
        return class_1799.method_7984(a, b)
                && a.method_7964().getString().equals(b.method_7964().getString());
    }

    /** Сколько этой вещи сейчас или на прошлом тике лежало в инвентаре: курсор в счёт не входит. */
    private int count(class_1799 item, boolean now) {
        // Dereferences the player without a check; tick calls this only after confirming
        // field_1724 is non-null.
        class_1661 inventory = class_310.method_1551().field_1724.method_31548();
        int total = 0;

        // Entries of before can be null before the first full snapshot, hence the null check.
        for (int i = 0; i < Math.min(41, inventory.method_5439()); i++) {
            class_1799 slot = now ? inventory.method_5438(i) : before[i];
            if (slot != null && !slot.method_7960() && same(slot, item))
                total += slot.method_7947();
        }

        return total;
    }

    private void add(class_1799 item, int amount) {
        long now = System.currentTimeMillis();

        // When merging, the first matching row gets the amount and a new timestamp and stays where
        // it is. born is not reset, so the row does not slide in again.
        if (merge.value)
            for (Row row : log)
                if (same(row.item, item)) {
                    // прибавка уже ограничена по всему инвентарю в tick()
                    row.count += amount;
                    row.at = now;
                    return;
                }

        // The 24-row cap is independent of the rows setting, which only limits how many rows draw
        // shows, at most 12.
        log.add(0, new Row(item, amount, now));
        while (log.size() > 24)
            log.remove(log.size() - 1);
    }

    /**
     * Подсветить слот, в который недавно пришёл подобранный предмет.
     */
    public static void highlight(class_332 out, int x, int y, int slot) {
        PickupLog module = INSTANCE;
        // marked starts at 0, so slots that never received an item have a huge age and draw
        // nothing.
        if (module == null || !module.isActive() || !module.mark.value || slot >= module.marked.length) return;

        double age = (System.currentTimeMillis() - module.marked[slot]) / 1000.0;
        if (age < 0 || age >= module.markSeconds.value) return;

        // за последнюю секунду подсветка гаснет
        int a = (int) (200 * Math.min(1.0, module.markSeconds.value - age));
        int color = Palette.color(module.markColor.index, age, a);
        Gfx.box(out, x - 1, y - 1, 18, 18, 3, (color & 0x00FFFFFF) | (a / 5 << 24), color);
    }

    @Override
    protected boolean visible(boolean editor) {
        long now = System.currentTimeMillis();
        // Expiry counts from at, which merging refreshes, so a row that keeps merging stays
        // visible.
        log.removeIf(row -> now - row.at > seconds.value * 1000);
        return editor || !log.isEmpty();
    }

    @Override
    protected boolean wholePanel() {
        // With separate on, each row draws its own panel in draw instead of one shared panel.
        return !separate.value;
    }

    @Override
    protected void draw(class_332 out, float x, float y, boolean editor) {
        Gfx.beginGui();
        float k = k(), row = 18 * k, font = 11 * k;

        // Copied so that the editor sample rows below never enter the real log.
        List<Row> shown = new ArrayList<>(log.subList(0, Math.min(log.size(), (int) rows.value)));
        if (shown.isEmpty() && editor) {
            // в редакторе пустой лог показываем на примере
            long now = System.currentTimeMillis();
            shown.add(new Row(new class_1799(class_1802.field_8477), 3, now));
            shown.add(new Row(new class_1799(class_1802.field_8463), 1, now));
            shown.add(new Row(new class_1799(class_1802.field_8634), 16, now));
        }

        List<String> labels = new ArrayList<>();
        float labelled = 0;
        for (Row entry : shown) {
            // Example label with names and total on: "+3 <item name> (12)".
            String label = "+" + entry.count + (names.value ? " " + entry.item.method_7964().getString() : "");
            // «всего в инвентаре» (если включено) считаем заново каждый кадр
            if (total.value && class_310.method_1551().field_1724 != null) {
                int all = 0;
                class_1661 inv = class_310.method_1551().field_1724.method_31548();
                // Unlike count, this loop runs over the full inventory size, not just the first 41
                // slots.
                for (int i = 0; i < inv.method_5439(); i++)
                    if (same(inv.method_5438(i), entry.item))
                        all += inv.method_5438(i).method_7947();
                label += " (" + all + ")";
            }
            labels.add(label);
            labelled = Math.max(labelled, Gfx.width(Gfx.Face.MEDIUM, label, font));
        }

        w = 32 * k + labelled;
        // у общего фона снизу ещё 6px отступа, у раздельного — нет
        float spacing = separate.value ? (float) gap.value * k : 0;
        float slot = row + (separate.value ? 4 * k : 0) + spacing;
        h = shown.size() * slot - spacing + (separate.value ? 0 : 6 * k);

        float composite = Gfx.getAlpha();
        for (int i = 0; i < shown.size(); i++) {
            Row entry = shown.get(i);
            // Seconds left before visible removes the row; used for the fade below.
            double left = seconds.value - (System.currentTimeMillis() - entry.at) / 1000.0;
            float y0 = y + (separate.value ? 2 * k : 3 * k) + i * slot;

            // новая строка выезжает справа за 250 мс, замедляясь к концу
            float t = slide.value && !editor ? Math.min(1.0f, (System.currentTimeMillis() - entry.born) / 250.0f) : 1.0f;
            // Quadratic ease-out: at 125 ms, t is 0.5 and the row is still 0.25 * 40 = 10 scaled
            // units to the right.
            float carry = (1f - t) * (1f - t) * 40 * k;

            // последние полсекунды строка гаснет (не ниже 0.1)
            Gfx.setAlpha(composite * (fade.value && !editor ? (float) Math.max(0.1, Math.min(1, left * 2)) : 1));

            if (separate.value) {
                Gfx.beginGui();
                rowPanel(out, x + carry, y0 - 2 * k, 32 * k + Gfx.width(Gfx.Face.MEDIUM, labels.get(i), font), row + 4 * k);
            }
            // The item is drawn in a pushed, scaled matrix so that k applies only to it; pop
            // restores the transform for the text.
            out.method_51448().pushMatrix();
            out.method_51448().translate(x + 5 * k + carry, y0 + k);
            out.method_51448().scale(k, k);
            out.method_51427(entry.item, 0, 0);
            out.method_51448().popMatrix();

            Gfx.beginGui(); // сбрасывает состояние после отрисовки предмета
            Gfx.text(out, Gfx.Face.MEDIUM, labels.get(i), x + 26 * k + carry, y0 + row / 2, ink(), font);
        }
        // Restores the alpha read before the loop, so per-row fading does not leak into later
        // drawing.
        Gfx.setAlpha(composite);
    }

    private static final class Row {
        final class_1799 item;
        int count;
        long at;
        /**
         * Fixed when the row is created; the slide-in uses it, while at changes on each merge.
         */
        final long born = System.currentTimeMillis();

        Row(class_1799 item, int count, long at) {
            this.item = item;
            this.count = count;
            this.at = at;
        }
    }
}
