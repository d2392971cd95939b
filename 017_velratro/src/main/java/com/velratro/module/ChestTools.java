/*
 * Adds action buttons beside storage screens for sorting the container, moving every stack in or
 * out, and dropping everything. layout computes button rectangles from the settings, render draws
 * them with eased hover highlights, and click maps a left click to run. Each action turns into
 * queued slot clicks, which tick sends one at a time, each after the configured delay. The static
 * queue, the container id it belongs to and the drop-confirmation state are shared by all of
 * these, and the queue is cleared as soon as the screen changes or the cursor holds a stack.
 */
package com.velratro.module;

import com.velratro.gui.Gfx;
import com.velratro.gui.Theme;
import com.velratro.gui.Toasts;

import java.text.Collator;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.class_1707;
import net.minecraft.class_1713;
import net.minecraft.class_1733;
import net.minecraft.class_1735;
import net.minecraft.class_1747;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_465;
import net.minecraft.class_7923;
import net.minecraft.class_9334;

/**
 * Chest Tools — buttons inside storage containers:
 * sort the storage, put or take everything, and throw everything out.
 *
 * Clicks are queued and sent through the client interaction manager,
 * one per configured delay.
 */
public final class ChestTools extends Module {

    public static ChestTools INSTANCE;

    /**
     * Milliseconds between queued clicks; run and tick multiply the value by 1_000_000 to get
     * nanoseconds, so 300 becomes 300,000,000 ns.
     */
    public final Setting.Slider clickDelay = new Setting.Slider(
            "clickDelay", "Пауза между кликами, мс", 1, 750, 1, 300);

    // --- buttons ---
    public final Setting.Mode view = new Setting.Mode(
            "view", "Вид кнопок", 0,
            "Подписи", "Значки",
            "Значки и подписи");
    /**
     * Indices 0 and 1 stack the buttons in a column beside the chest; 2 and 3 lay them out in a
     * centered row above or below it.
     */
    public final Setting.Mode place = new Setting.Mode(
            "place", "Где кнопки", 0,
            "Справа от сундука",
            "Слева от сундука",
            "Сверху в ряд",
            "Снизу в ряд");
    public final Setting.Slider size = new Setting.Slider(
            "size", "Размер кнопок, %", 60, 180, 5, 100);
    public final Setting.Slider gap = new Setting.Slider(
            "gap", "Расстояние между кнопками", 0, 12, 1, 3);
    public final Setting.Slider shiftX = new Setting.Slider(
            "shiftX", "Сдвиг влево или вправо", -100, 100, 2, 0);
    public final Setting.Slider shiftY = new Setting.Slider(
            "shiftY", "Сдвиг вверх или вниз", -100, 100, 2, 0);
    public final Setting.Slider round = new Setting.Slider(
            "round", "Скругление", 0, 10, 1, 5);
    public final Setting.Slider opacity = new Setting.Slider(
            "opacity", "Прозрачность фона, %",
            20, 100, 5, 92);

    /**
     * Indexed by action number, in the same order as LABELS and ICONS; layout keeps only the
     * actions whose flag is on, so hiding one shifts the later buttons up or left.
     */
    public final Setting.Bool[] shown = {
            new Setting.Bool("showSort", "Кнопка «Сортировать»", true),
            new Setting.Bool("showPut", "Кнопка «Положить всё»", true),
            new Setting.Bool("showTake", "Кнопка «Взять всё»", true),
            new Setting.Bool("showPutSort", "Кнопка «Положить и сортировать»", true),
            new Setting.Bool("showDrop", "Кнопка «Выбросить всё»", true),
    };

    /**
     * Item drawn as each button's icon, indexed by action number like LABELS.
     */
    private static final class_1792[] ICONS = {
            class_1802.field_8239,    // sort
            class_1802.field_8106,    // put
            class_1802.field_27023,   // take
            class_1802.field_8857,    // put + sort
            class_1802.field_8187,    // drop
    };

    // per-button hover animation memory
    private static final float[] HOVER = new float[5];
    /**
     * nanoTime of the previous render call, used to turn elapsed time into a hover easing step.
     */
    private static long hoverAt;
    // pending queued clicks
    private static final ArrayDeque<Runnable> QUEUE = new ArrayDeque<>();
    /**
     * Id of the container the queued clicks were built for; tick drops the whole queue when the
     * open container's id differs.
     */
    private static int queueContainer = -1;
    /**
     * currentTimeMillis deadline for confirming the drop action; 0 means not armed.
     */
    private static long dropArmed;
    /**
     * Screen instance the drop was armed on, so confirming on a different screen arms again
     * instead of dropping.
     */
    private static class_465<?> dropArmedScreen;
    /**
     * Earliest nanoTime at which tick may send the next queued click.
     */
    private long nextClickNs;

    /**
     * Registers the settings in the order they appear, with section headers between groups, and
     * calls finishSettings once all of them have been added.
     */
    public ChestTools() {
        super("chesttools", "Chest Tools", "Кнопки в хранилище: сортировать, положить, "
                + "взять и выбросить всё. Здесь же перенос предметов протягиванием мыши", "stack");
        INSTANCE = this;
        keybind.key = -1;

        settings.add(clickDelay);
        settings.add(new Setting.Section("ВИД КНОПОК"));
        settings.add(view); settings.add(place); settings.add(size);
        settings.add(gap); settings.add(round); settings.add(opacity);
        settings.add(shiftX); settings.add(shiftY);
        settings.add(new Setting.Section("КАКИЕ КНОПКИ"));
        for (Setting.Bool shown : shown) settings.add(shown);
        finishSettings();
    }

    // --- queue execution ---

    @Override
    public void tick() {
        // Runs at most one queued click per call, so the delay is at least the setting rounded up
        // to the next tick.
        class_310 mc = class_310.method_1551();
        if (QUEUE.isEmpty()) return;
        // Any of these means the queued slot numbers may no longer match what is open: the screen
        // isn't a handled screen, there is no player, the container id changed, or the cursor
        // holds a stack.
        if (!(mc.field_1755 instanceof class_465<?> screen) || mc.field_1724 == null
                || screen.method_17577().field_7763 != queueContainer
                || !screen.method_17577().method_34255().method_7960()) {
            QUEUE.clear();   // left the screen or cursor busy: abort
            return;
        }
        if (System.nanoTime() < nextClickNs) return;
        // A queued runnable may itself add clicks, as the deferred sort does; those go to the end
        // of the queue and run on later ticks.
        QUEUE.poll().run();
        nextClickNs = System.nanoTime() + (long) (clickDelay.value * 1_000_000);
    }

    // --- geometry ---

    private static boolean eligible(class_465<?> screen) {
        // Buttons appear only while the module is active and the open handler is one of two
        // container types; every other screen is ignored.
        ChestTools m = INSTANCE;
        return m != null && m.isActive()
                && (screen.method_17577() instanceof class_1707
                || screen.method_17577() instanceof class_1733);
    }

    /** Slots belonging to the opened container (excluding the player's own inventory). */
    private static List<class_1735> containerSlots(class_465<?> screen) {
        // Keeps the handler's slot order and depends on a present player, which run checks before
        // either slot helper is called.
        class_310 mc = class_310.method_1551();
        List<class_1735> out = new ArrayList<>();
        for (class_1735 slot : screen.method_17577().field_7761) {
            if (slot.field_7871 != mc.field_1724.method_31548()) out.add(slot);
        }
        return out;
    }

    private static List<class_1735> playerSlots(class_465<?> screen) {
        class_310 mc = class_310.method_1551();
        List<class_1735> out = new ArrayList<>();
        for (class_1735 slot : screen.method_17577().field_7761) {
            if (slot.field_7871 == mc.field_1724.method_31548()) out.add(slot);
        }
        return out;
    }

    /** Button rectangles in screen coordinates, in the fixed action order. */
    private static List<float[]> layout(class_465<?> screen) {
        // Each returned array is {action, x, y, width, height}; the screen must implement
        // ContainerInfo, or the cast throws.
        ChestTools m = INSTANCE;
        class_310 mc = class_310.method_1551();
        ContainerInfo chest = (ContainerInfo) screen;
        float scale = (float) m.size.value / 100f;
        float gap = (float) m.gap.value;
        boolean iconOnly = m.view.index == 1;
        boolean vertical = m.place.index < 2;     // right/left of the chest
        // Button height: 16 px for labels only, 18 px when icons are shown, times the size
        // percentage, so 150% with icons gives 27.
        float square = (m.view.index == 0 ? 16 : 18) * scale;

        List<Integer> actions = new ArrayList<>();
        for (int i = 0; i < LABELS.length; i++) if (m.shown[i].value) actions.add(i);
        float[] widths = new float[actions.size()];
        float width = 0;
        float total = 0;
        for (int i = 0; i < actions.size(); i++) {
            // Label width at the 8 px font plus 12 px padding, both scaled; the icons-and-labels
            // view adds 14 px more for the icon.
            float text = Gfx.width(Gfx.Face.MEDIUM, LABELS[actions.get(i)], 8f * scale) + 12f * scale;
            widths[i] = iconOnly ? square : m.view.index == 2 ? text + 14f * scale : text;
            width = Math.max(width, widths[i]);
        }
        // In a column every button takes the widest width. With five buttons, height 16 and gap 3,
        // total is 5×16+4×3 = 92.
        for (int i = 0; i < actions.size(); i++) {
            if (vertical) widths[i] = width;
            total += vertical ? square + (i > 0 ? gap : 0) : widths[i] + (i > 0 ? gap : 0);
        }
        int windowW = mc.method_22683().method_4486();
        int windowH = mc.method_22683().method_4502();
        float startX;
        float startY;
        if (vertical) {
            // A column sits 4 px to the right of the chest or 4 px to the left of it, aligned to
            // the chest's top.
            startX = m.place.index == 0 ? chest.bl$left() + chest.bl$w() + 4 : chest.bl$left() - width - 4;
            startY = chest.bl$top();
        } else {
            // A row is centered on the chest, so with chest width 176 and total 92 it starts 42 px
            // from the chest's left edge.
            startX = chest.bl$left() + (chest.bl$w() - total) / 2f;
            startY = m.place.index == 2 ? chest.bl$top() - square - 4 : chest.bl$top() + chest.bl$h() + 4;
        }
        startX += m.shiftX.value;
        startY += m.shiftY.value;
        // Keeps the block at least 2 px inside the window; when the block is larger than the
        // window, the max wins and it starts at 2.
        startX = Math.max(2, Math.min(windowW - (vertical ? width : total) - 2, startX));
        startY = Math.max(2, Math.min(windowH - (vertical ? total : square) - 2, startY));

        List<float[]> rects = new ArrayList<>();
        float cursorX = startX;
        float cursorY = startY;
        for (int i = 0; i < actions.size(); i++) {
            rects.add(new float[]{actions.get(i), cursorX, cursorY, widths[i], square});
            if (vertical) cursorY += square + gap; else cursorX += widths[i] + gap;
        }
        return rects;
    }

    // --- rendering ---

    public static void render(class_332 ctx, class_465<?> screen) {
        if (!eligible(screen)) return;
        ChestTools m = INSTANCE;
        class_310 mc = class_310.method_1551();
        // cursor in scaled GUI coordinates, matching the coordinates the rects use
        double mx = mc.field_1729.method_1603()
                * mc.method_22683().method_4486() / mc.method_22683().method_4480();
        double my = mc.field_1729.method_1604()
                * mc.method_22683().method_4502() / mc.method_22683().method_4507();
        Theme t = Theme.current();
        long now = System.nanoTime();
        // Elapsed seconds times 12, capped at 1; at 60 fps each frame moves the hover value about
        // a fifth of the way to its target, and the first call jumps fully.
        float frame = Math.min(1f, (now - hoverAt) / 1_000_000_000f * 12f);
        hoverAt = now;

        Gfx.beginGui();
        Gfx.setAlpha(1f);
        // Render uses a strict comparison with the deadline, while run accepts a click at exactly
        // the deadline.
        boolean confirm = System.currentTimeMillis() < dropArmed && dropArmedScreen == screen;
        float scale = (float) m.size.value / 100f;
        // Opacity percent mapped to 0–255 and placed in the alpha byte; 92 gives round(234.6) =
        // 235, which replaces the fill color's own alpha.
        int alpha = (int) Math.round(2.55 * m.opacity.value) << 24;
        String tipText = null;

        for (float[] slot : layout(screen)) {
            int action = (int) slot[0];
            float rx = slot[1], ry = slot[2], rw = slot[3], rh = slot[4];
            boolean hot = mx >= rx && mx < rx + rw && my >= ry && my < ry + rh;
            boolean danger = action == 4;
            // The drop button also stays highlighted while a confirmation is pending, even without
            // the cursor over it.
            HOVER[action] += ((hot || (danger && confirm) ? 1f : 0f) - HOVER[action]) * frame;
            float hover = HOVER[action];
            // Capping the radius at half the height keeps the shape at most a pill.
            float radius = Math.min(rh / 2f, (float) m.round.value);
            int fill = Gfx.lerp(t.control, danger ? 0xFF5A2323 : t.selected, hover);
            Gfx.glow(ctx, rx, ry, rw, rh, radius,
                    danger ? 0xFFFF6B6B : t.glow, hover * 0.6f);
            Gfx.box(ctx, rx, ry, rw, rh, radius, (fill & 0x00FFFFFF) | alpha,
                    Gfx.lerp(t.border, danger ? 0xFFFF6B6B : t.borderHi, hover));
            String label = danger && confirm ? "Точно?" : LABELS[action];
            int textColor = danger && confirm ? 0xFFFF8A8A : t.text;
            if (m.view.index > 0) {
                // Icon size is the button height minus 4 px scaled, drawn as a 16 px item scaled
                // to that size; it is centered in the icons view and placed 4 px from the left
                // edge in the mixed view.
                float icon = rh - 4f * scale;
                float ix = m.view.index == 1 ? rx + (rw - icon) / 2f : rx + 4f * scale;
                ctx.method_51448().pushMatrix();
                ctx.method_51448().translate(ix, ry + 2f * scale);
                ctx.method_51448().scale(icon / 16f, icon / 16f);
                ctx.method_51427(new class_1799(ICONS[action]), 0, 0);
                ctx.method_51448().popMatrix();
                // Gfx.beginGui is called again after the item is drawn and before any further Gfx
                // drawing.
                Gfx.beginGui();
            }
            if (m.view.index != 1) {
                float textWidth = Gfx.width(Gfx.Face.MEDIUM, label, 8f * scale);
                // In the mixed view the text starts just past the square icon area, one button
                // height from the left edge; otherwise it is centered.
                float tx = m.view.index == 2 ? rx + rh + 2f * scale : rx + (rw - textWidth) / 2f;
                Gfx.text(ctx, Gfx.Face.MEDIUM, label, tx, ry + rh / 2f, textColor, 8f * scale);
            } else if (hot || (danger && confirm)) {
                tipText = label;
            }
        }

        if (tipText != null) {
            float tipW = Gfx.width(Gfx.Face.MEDIUM, tipText, 8f) + 10f;
            // The tooltip is shifted left so that its right edge stays 2 px inside the scaled
            // window.
            float tipX = (float) Math.min(mx + 8, mc.method_22683().method_4486() - tipW - 2);
            ctx.method_71048();
            Gfx.box(ctx, tipX, (float) my - 16f, tipW, 14f, 4f, t.control | 0xFF000000, t.border);
            Gfx.text(ctx, Gfx.Face.MEDIUM, tipText, tipX + 5f, (float) my - 9f, t.text, 8f);
        }
        Gfx.beginGui();
    }

    /** @return true when the click should be consumed (a button was hit). */
    public static boolean click(class_465<?> screen, double mx, double my, int button) {
        // Only the left button is handled; returning true for the first rectangle hit stops the
        // screen from also processing the click.
        if (button != 0 || !eligible(screen)) return false;
        class_310.method_1551();
        for (float[] slot : layout(screen)) {
            if (mx >= slot[1] && mx < slot[1] + slot[3]
                    && my >= slot[2] && my < slot[2] + slot[4]) {
                run(screen, (int) slot[0]);
                return true;
            }
        }
        return false;
    }

    // --- actions ---

    private static void click(class_465<?> screen, int slot, int button, class_1713 type) {
        class_310 mc = class_310.method_1551();
        // The container id is captured when the click is queued, while the interaction manager and
        // player are read only when the click runs.
        int containerId = screen.method_17577().field_7763;
        QUEUE.add(() -> mc.field_1761.method_2906(containerId, slot, button, type, mc.field_1724));
    }

    private static void run(class_465<?> screen, int action) {
        class_310 mc = class_310.method_1551();
        // Every refusal below returns before any state changes, so a rejected click neither
        // disarms the drop nor touches the queue.
        if (mc.field_1724 == null || mc.field_1761 == null) return;
        if (!QUEUE.isEmpty()) {
            Toasts.show("Дождитесь окончания операции", Toasts.Kind.INFO);
            return;
        }
        if (!screen.method_17577().method_34255().method_7960()) {
            Toasts.show("Уберите предмет с курсора", Toasts.Kind.ERROR);
            return;
        }
        // Any action other than drop cancels a pending drop confirmation.
        if (action != 4) {
            dropArmed = 0;
            dropArmedScreen = null;
        }
        // The first queued click waits one full delay after the button press.
        INSTANCE.nextClickNs = System.nanoTime() + (long) (INSTANCE.clickDelay.value * 1_000_000);
        queueContainer = screen.method_17577().field_7763;
        List<class_1735> chest = containerSlots(screen);
        switch (action) {
            case 0 -> { sortChest(screen, chest); }
            case 1 -> {   // put everything
                // The same click type is used for putting and taking; only which side the clicked
                // slots come from differs.
                for (class_1735 slot : playerSlots(screen))
                    if (slot.method_7681()) click(screen, slot.field_7874, 0, class_1713.field_7794);
            }
            case 2 -> {   // take everything
                for (class_1735 slot : chest)
                    if (slot.method_7681()) click(screen, slot.field_7874, 0, class_1713.field_7794);
            }
            case 3 -> {   // put everything and sort
                for (class_1735 slot : playerSlots(screen))
                    if (slot.method_7681()) click(screen, slot.field_7874, 0, class_1713.field_7794);
                // The sort is queued after the transfers so that it reads the slots after they
                // have run; its own clicks are then appended behind it.
                QUEUE.add(() -> sortChest(screen, containerSlots(screen)));
            }
            case 4 -> {   // drop everything, needs a second click to confirm
                // The first press arms the drop for 3000 ms; a second press on the same screen
                // before the deadline queues the drop clicks and disarms it.
                if (System.currentTimeMillis() <= dropArmed && dropArmedScreen == screen) {
                    dropArmed = 0;
                    dropArmedScreen = null;
                    for (class_1735 slot : chest)
                        if (slot.method_7681()) click(screen, slot.field_7874, 1, class_1713.field_7795);
                } else {
                    dropArmedScreen = screen;
                    dropArmed = System.currentTimeMillis() + 3000;
                }
            }
        }
    }

    // --- sorting ---

    /**
     * Category for the sort order: items carrying the checked data component,
     * armor, swords, pickaxes, axes, bows, arrows, other damageable items,
     * potions, minerals, block items, other items.
     */
    private static int category(class_1799 stack) {
        // Returns 0 to 11, and lower values sort earlier; the first matching test wins, so an item
        // with the checked component is 0 whatever else it is.
        class_1792 item = stack.method_7909();
        String id = class_7923.field_41178.method_10221(item).method_12832();
        if (stack.method_57826(class_9334.field_50075)) return 0;
        if (id.endsWith("_helmet") || id.endsWith("_chestplate")
                || id.endsWith("_leggings") || id.endsWith("_boots")
                || item == class_1802.field_8833) return 1;
        if (id.endsWith("_sword")) return 2;
        if (id.endsWith("_pickaxe")) return 3;
        // This must come after the pickaxe test, because every id ending in "_pickaxe" also ends
        // in "_axe".
        if (id.endsWith("_axe")) return 4;
        if (item == class_1802.field_8102 || item == class_1802.field_8399) return 5;
        if (id.endsWith("_arrow") || item == class_1802.field_8107 || item == class_1802.field_8236) return 6;
        if (stack.method_7963()) return 7;
        if (item == class_1802.field_8574 || item == class_1802.field_8436
                || item == class_1802.field_8150 || item == class_1802.field_8598) return 8;
        if (id.endsWith("_ingot") || id.endsWith("_nugget") || id.startsWith("raw_")
                || id.equals("diamond") || id.equals("emerald") || id.equals("coal")
                || id.equals("charcoal") || id.equals("redstone") || id.equals("lapis_lazuli")
                || id.equals("quartz") || id.equals("netherite_scrap")
                || id.equals("amethyst_shard") || id.equals("glowstone_dust")) return 9;
        // Reached only by items that matched none of the tests above, so a block item listed
        // earlier keeps that earlier category.
        if (item instanceof class_1747) return 10;
        return 11;
    }

    /**
     * Pick-and-place sort: walk the target order computing, for every slot,
     * which item must end up there. Occupied slots come first, empty ones last;
     * placements that would swap identical contents are skipped. Each placement
     * is three hotbar-swap clicks through a scratch hotbar slot, run through the queue.
     */
    private static void sortChest(class_465<?> screen, List<class_1735> slots) {
        // Every comparison and click below uses positions in this list, mapped to handler slot
        // numbers through field_7874.
        int scanned = slots.size();
        // With no unlocked hotbar slot a toast is shown and nothing is queued.
        int scratch = SlotLock.firstUnlockedHotbar();
        if (scratch < 0) {
            Toasts.show("Для сортировки нужен один незаблокированный слот хотбара", Toasts.Kind.ERROR);
            return;
        }
        // locale-aware comparison of display names, ignoring accents and case
        Collator collator = Collator.getInstance(Locale.forLanguageTag(
                class_310.method_1551().field_1690.field_1883.replace('_', '-')));
        collator.setStrength(Collator.PRIMARY);
        List<Integer> occupied = new ArrayList<>();
        for (int i = 0; i < scanned; i++) occupied.add(i);
        // Despite its name, the list holds every position in target order: occupied before empty,
        // then category, then display name, then registry id. List.sort is stable, so full ties
        // keep their slot order.
        occupied.sort(Comparator
                .comparingInt((Integer i) -> slots.get(i).method_7681() ? 0 : 1)
                .thenComparingInt(i -> slots.get(i).method_7681()
                        ? category(slots.get(i).method_7677()) : 0)
                .thenComparing(i -> slots.get(i).method_7681()
                        ? slots.get(i).method_7677().method_7964().getString() : "", collator)
                .thenComparing(i -> slots.get(i).method_7681()
                        ? class_7923.field_41178.method_10221(slots.get(i).method_7677().method_7909()).toString()
                        : ""));
        // simulate placements: current[slot] = index of the slot's origin
        int[] current = new int[scanned];
        // Starts as the identity permutation; each swap below mirrors the exchange the queued
        // clicks will make.
        for (int i = 0; i < scanned; i++) current[i] = i;
        int moved = 0;
        // Example with target order [2,0,1]: position 0 takes origin 2 from position 2, giving
        // [2,1,0]; position 1 takes origin 0 from position 2, giving [2,0,1]; position 2 already
        // matches. That is two moves.
        for (int target = 0; target < scanned; target++) {
            int want = occupied.get(target);
            if (current[target] == want) continue;
            // find the origin of the wanted item past the target position;
            // positions before the target already hold their final item
            int source = -1;
            for (int i = target + 1; i < scanned; i++) {
                if (current[i] == want) { source = i; break; }
            }
            if (source < 0) continue;   // unreachable invariant guard
            // The queued clicks have not run yet, so live slots still hold their original stacks,
            // and an origin index reads the right one.
            class_1799 a = slots.get(current[target]).method_7677();
            class_1799 b = slots.get(want).method_7677();
            // Identical means both empty, or the same registry id with names equal under the
            // collator; such a placement sends no clicks but is still applied to the simulation.
            boolean same = a.method_7960() && b.method_7960()
                    || (!a.method_7960() && !b.method_7960()
                    && class_7923.field_41178.method_10221(a.method_7909())
                    .equals(class_7923.field_41178.method_10221(b.method_7909()))
                    && collator.compare(a.method_7964().getString(),
                    b.method_7964().getString()) == 0);
            if (!same) {
                int targetId = slots.get(target).field_7874;
                int sourceId = slots.get(source).field_7874;
                // Net effect of the three swaps: source's stack goes to the hotbar slot, then into
                // target while target's stack moves to the hotbar, then into source. The hotbar
                // slot ends with its original contents.
                click(screen, sourceId, scratch, class_1713.field_7791);   // pick origin
                click(screen, targetId, scratch, class_1713.field_7791);   // swap out target
                click(screen, sourceId, scratch, class_1713.field_7791);   // place swapped
                moved++;
            }
            // The simulation swap happens even when no clicks were queued, so later searches still
            // find each origin's current position.
            int tmp = current[target];
            current[target] = current[source];
            current[source] = tmp;
        }
        // For the deferred sort this toast appears only when the queued sort step runs, after the
        // transfers.
        Toasts.show(moved == 0
                ? "Уже отсортировано"
                : "Сортирую хранилище", Toasts.Kind.INFO);
    }

    /**
     * Indexed by action number; its length sets how many actions layout considers, so shown, ICONS
     * and HOVER need one entry per label.
     */
    private static final String[] LABELS = {
            "Сортировать", "Положить всё",
            "Взять всё", "Положить и сортировать",
            "Выбросить всё"
    };
}
