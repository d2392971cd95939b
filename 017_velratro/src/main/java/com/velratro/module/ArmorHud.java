/*
 * Shows worn armor, and optionally both held items, as a HUD list with durability readouts, and
 * pops up a timed warning when watched gear falls below a durability threshold. The constructor
 * registers the settings, wires their visibility and sets up the test action. Each tick() scans
 * the watched slots, remembers which slot-and-item keys are already low, and schedules up to
 * alertCount showings through message, shownUntil, nextShow and showsLeft. The static
 * renderAlert() reads that shared state for every ArmorHud in HudModule.ALL, while draw() lays out
 * the HUD cells without touching the alert state.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.class_1109;
import net.minecraft.class_1304;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3414;
import net.minecraft.class_3417;

public final class ArmorHud extends HudModule {

    /**
     * draw() reads this by index: 0 percent, 1 remaining points, 2 nothing (and no text column), 3
     * bar only, 4 bar with percent above it.
     */
    public final Setting.Mode durability = new Setting.Mode("durability", "Прочность", 0,
            "Проценты", "Числа", "Нет", "Полоска", "Полоска и проценты");
    public final Setting.Bool hands = new Setting.Bool("hands", "Предметы в руках", false);
    public final Setting.Bool horizontal = new Setting.Bool("horizontal", "В одну строку", false);
    /**
     * Index 0 is "Нет" (no backing), so draw() passes slotStyle.index - 1 to HudStyle.panel to
     * reach the matching HudStyle.PANELS entry.
     */
    public final Setting.Mode slotStyle = new Setting.Mode("slotStyle", "Подложка предмета", 0,
            slotModes());
    public final Setting.Slider spacing = new Setting.Slider("spacing",
            "Расстояние между предметами", 0, 16, 1, 0);
    public final Setting.Bool warn = new Setting.Bool("warn", "Мигать при низкой прочности", true);
    public final Setting.Slider warnAt = new Setting.Slider("warnAt", "Низкая прочность, %",
            5, 50, 5, 15);

    public final Setting.Section alertSection = new Setting.Section("СООБЩЕНИЕ О ПОЛОМКЕ");
    public final Setting.Bool alert = new Setting.Bool("alert", "Предупреждать, что броня скоро сломается", true);
    public final Setting.Slider alertAt = new Setting.Slider("alertAt", "Когда прочности меньше, %",
            1, 90, 1, 10);
    public final Setting.Slider alertSeconds = new Setting.Slider("alertSeconds",
            "Сколько висит сообщение, сек", 1, 20, 1, 4);
    public final Setting.Slider alertCount = new Setting.Slider("alertCount", "Сколько раз показать",
            1, 10, 1, 3);
    public final Setting.Slider alertPause = new Setting.Slider("alertPause",
            "Пауза между показами, сек", 1, 60, 1, 5);
    public final Setting.Mode alertPlace = new Setting.Mode("alertPlace", "Где показывать", 0,
            "Сверху", "Под прицелом", "Над хотбаром", "Слева", "Справа");
    public final Setting.Slider alertSize = new Setting.Slider("alertSize", "Размер сообщения, %",
            60, 220, 10, 100);
    public final Setting.Mode alertLook = new Setting.Mode("alertLook", "Вид сообщения", 5,
            HudStyle.PANELS);
    public final Setting.Mode alertColor = new Setting.Mode("alertColor", "Цвет сообщения", 1,
            Palette.NAMES);
    public final Setting.Bool alertIcon = new Setting.Bool("alertIcon", "Значок предмета", true);
    public final Setting.Bool alertPercent = new Setting.Bool("alertPercent",
            "Показывать проценты в сообщении", true);
    public final Setting.Bool alertBlink = new Setting.Bool("alertBlink", "Мигание сообщения", false);
    public final Setting.Bool alertSound = new Setting.Bool("alertSound", "Звук", true);
    /**
     * Order matches the first four WATCH slots and PART_NAMES, since tick() uses alertParts[i] for
     * i below 4.
     */
    public final Setting.Bool[] alertParts = {
            new Setting.Bool("alertHelmet", "Следить за шлемом", true),
            new Setting.Bool("alertChest", "Следить за нагрудником и элитрами", true),
            new Setting.Bool("alertLegs", "Следить за поножами", true),
            new Setting.Bool("alertBoots", "Следить за ботинками", true)
    };
    public final Setting.Bool alertHands = new Setting.Bool("alertHands",
            "Следить и за предметами в руках", false);
    public final Setting.Action alertTest = new Setting.Action("alertTest",
            "Проверить сообщение", "Показать");

    /**
     * Indices 4 and 5 are both governed by the single alertHands switch rather than by alertParts.
     */
    private static final class_1304[] WATCH = {
            class_1304.field_6169, class_1304.field_6174, class_1304.field_6172, class_1304.field_6166,
            class_1304.field_6173, class_1304.field_6171};

    /**
     * Indexed in parallel with WATCH; drawAlert() picks the plural verb by comparing against these
     * exact strings.
     */
    private static final String[] PART_NAMES = {
            "Шлем", "Нагрудник", "Поножи", "Ботинки", "Предмет в руке", "Предмет во второй руке"};

    /**
     * One low-durability entry; drawAlert() builds its text line from name and percent and draws
     * the icon from stack, at the same list index.
     */
    private record Low(String name, int percent, class_1799 stack) {
    }

    /**
     * Prepends "Нет" to HudStyle.PANELS, so with N panel styles the mode has N + 1 entries and
     * every panel shifts up by one.
     */
    static String[] slotModes() {
        String[] combined = new String[HudStyle.PANELS.length + 1];
        combined[0] = "Нет";
        System.arraycopy(HudStyle.PANELS, 0, combined, 1, HudStyle.PANELS.length);
        return combined;
    }

    /**
     * Mode 6 of slotStyle is HudStyle.PANELS[5] because of the "Нет" offset added by slotModes().
     */
    @Override
    protected boolean neonUsed() {
        return super.neonUsed() || Draft.mode(slotStyle) == 6;
    }

    /**
     * Alert state shared between tick(), the test action and drawAlert(); times are wall-clock
     * milliseconds, and nextShow == Long.MAX_VALUE marks a test message.
     */
    private List<Low> message = List.of();
    private int showsLeft;
    private long shownUntil;
    private long nextShow;
    /**
     * Keys ("slotIndex:item") that were already low on the previous tick; a key missing here makes
     * the next low reading count as fresh.
     */
    private final Set<String> warned = new HashSet<>();

    public ArmorHud() {
        super("armorhud", "Armor HUD", "Показывает надетую броню (и предметы в руках) с прочностью",
                "shield", 0.84, 0.55);
        for (Setting setting : new Setting[]{durability, hands, horizontal, slotStyle, spacing,
                warn, warnAt, alertSection, alert, alertAt, alertSeconds, alertCount, alertPause,
                alertPlace, alertSize, alertLook, alertColor, alertIcon, alertPercent, alertBlink,
                alertSound, alertParts[0], alertParts[1], alertParts[2], alertParts[3], alertHands,
                alertTest}) {
            settings.add(setting);
        }
        // Everything in the alert section except alertPause, which gets its own rule below.
        Setting[] alertSettings = {alertAt, alertSeconds, alertCount, alertPlace, alertSize,
                alertLook, alertColor, alertIcon, alertPercent, alertBlink, alertSound, alertParts[0],
                alertParts[1], alertParts[2], alertParts[3], alertHands, alertTest};
        for (Setting setting : alertSettings) {
            setting.showIf(() -> Draft.bool(alert));
        }
        // A pause only matters between repeats, so it is hidden when alertCount is 1.
        alertPause.showIf(() -> Draft.bool(alert) && Draft.slider(alertCount) > 1);
        alertParts[0].icon(class_1802.field_8805);
        alertParts[1].icon(class_1802.field_8058);
        alertParts[2].icon(class_1802.field_8348);
        alertParts[3].icon(class_1802.field_8285);
        // Builds a fake helmet entry one percent under alertAt (at least 1), e.g. alertAt 10 gives
        // "Шлем" at 9%, and shows it for alertSeconds.
        alertTest.run = () -> Draft.preview(settings, () -> {
            message = List.of(new Low("Шлем", Math.max(1, (int) alertAt.value - 1),
                    new class_1799(class_1802.field_8805)));
            shownUntil = System.currentTimeMillis() + (long) (alertSeconds.value * 1000);
            // Long.MAX_VALUE marks a test message so tick() does not hide it early. Pending real
            // repeats keep their schedule instead.
            if (showsLeft == 0) {
                nextShow = Long.MAX_VALUE;
            }
        });
        hands.icon(class_1802.field_8371);
        warnAt.showIf(() -> Draft.bool(warn));
        // Runs after every settings.add and showIf above, so it sees the complete list.
        finishSettings();
    }

    @Override
    public void tick() {
        class_310 mc = class_310.method_1551();
        // Player null resets all alert state, so the next world starts with nothing marked as
        // warned. When inactive or alerts are off, nothing is cleared and a message already on
        // screen runs out its own time.
        if (mc.field_1724 == null || !isActive() || !alert.value) {
            if (mc.field_1724 == null) {
                warned.clear();
                showsLeft = 0;
                shownUntil = 0;
            }
            return;
        }
        List<Low> now = new ArrayList<>();
        Set<String> currentLow = new HashSet<>();
        boolean fresh = false;
        for (int i = 0; i < WATCH.length; i++) {
            // Slots 0-3 use their own alertParts switch; the two hand slots share alertHands.
            boolean wanted = i < 4 ? alertParts[i].value : alertHands.value;
            if (!wanted) {
                continue;
            }
            class_1799 stack = mc.field_1724.method_6118(WATCH[i]);
            // Empty stacks and stacks without durability have nothing to warn about.
            if (stack.method_7960() || !stack.method_7963()) {
                continue;
            }
            // Rounded percentage of durability left, e.g. max 363 with 330 damage gives round(3300
            // / 363) = 9, which is below the default alertAt of 10.
            int percent = (int) Math.round((stack.method_7936() - stack.method_7919()) * 100.0
                    / stack.method_7936());
            if (percent >= alertAt.value) {
                continue;
            }
            // Keying on slot and item means swapping in a different low item in the same slot
            // counts as fresh again.
            String key = i + ":" + stack.method_7909();
            currentLow.add(key);
            if (!warned.contains(key)) {
                fresh = true;
            }
            String name = PART_NAMES[i];
            // The chest slot is renamed when it holds field_8833, matching the "Элитры" plural
            // check in drawAlert().
            if (i == 1 && (stack.method_31574(class_1802.field_8833))) {
                name = "Элитры";
            }
            now.add(new Low(name, percent, stack.method_7972()));
        }
        // Replacing rather than adding means an item that leaves the low range and later drops
        // again is treated as fresh.
        warned.clear();
        warned.addAll(currentLow);
        // Nothing low cancels pending repeats; shownUntil is left alone for a test message
        // (nextShow == Long.MAX_VALUE) so it stays up for its full time.
        if (now.isEmpty()) {
            showsLeft = 0;
            if (nextShow != Long.MAX_VALUE) {
                shownUntil = 0;
            }
            return;
        }
        long currentTime = System.currentTimeMillis();
        // Any newly low key restarts the whole series: alertCount showings, the first one right
        // away.
        if (fresh) {
            showsLeft = (int) alertCount.value;
            nextShow = 0;
        }
        // Each showing pushes nextShow past its own display time plus the pause, e.g. 4 s shown
        // and 5 s pause with a count of 3 gives showings at t, t + 9 s and t + 18 s. message is
        // refreshed only at these moments.
        if (showsLeft > 0 && currentTime >= nextShow) {
            message = now;
            shownUntil = currentTime + (long) (alertSeconds.value * 1000);
            nextShow = shownUntil + (long) (alertPause.value * 1000);
            showsLeft--;
            if (alertSound.value) {
                mc.method_1483().method_4873(class_1109.method_4758(
                        (class_3414) class_3417.field_14622.comp_349(), 0.7f));
            }
        }
    }

    /**
     * Static so one call can draw the alert of every ArmorHud in HudModule.ALL, independently of
     * where each HUD is placed.
     */
    public static void renderAlert(class_332 context) {
        for (HudModule module : HudModule.ALL) {
            if (module instanceof ArmorHud armorHud
                    && System.currentTimeMillis() < armorHud.shownUntil) {
                // When field_1755 is set, drawing runs inside Draft.preview over this module's
                // settings; otherwise it reads the settings directly.
                if (class_310.method_1551().field_1755 != null) {
                    Draft.preview(armorHud.settings, () -> armorHud.drawAlert(context));
                } else {
                    armorHud.drawAlert(context);
                }
            }
        }
    }

    /**
     * Text and icons are laid out from message, so lines.get(i) and message.get(i) always refer to
     * the same entry.
     */
    private void drawAlert(class_332 context) {
        Gfx.beginGui();
        float scale = (float) alertSize.value / 100f;
        float lineHeight = 18f * scale;
        float font = 11f * scale;
        float pad = 8f * scale;
        List<String> lines = new ArrayList<>();
        float textWidth = 0;
        for (Low low : message) {
            // Plural names take the plural verb; every other name takes the singular.
            String action = low.name.equals("Поножи") || low.name.equals("Ботинки")
                    || low.name.equals("Элитры") ? ": скоро сломаются" : ": скоро сломается";
            String line = low.name + action + (alertPercent.value ? " (" + low.percent + "%)" : "");
            lines.add(line);
            textWidth = Math.max(textWidth, Gfx.width(Gfx.Face.BOLD, line, font));
        }
        float iconWidth = alertIcon.value ? 20f * scale : 0f;
        float windowWidth = textWidth + iconWidth + pad * 2;
        // At 100% size, two lines give 2 × 18 + 8 = 44 units of height; the text column is as wide
        // as the widest bold line.
        float windowHeight = lines.size() * lineHeight + pad;
        float screenWidth = context.method_51421();
        float screenHeight = context.method_51443();
        // Places 3 and 4 pin the box 6 units from the left or right edge; every other place
        // centers it horizontally.
        float wx = alertPlace.index == 3 ? 6f
                : alertPlace.index == 4 ? screenWidth - windowWidth - 6f
                : (screenWidth - windowWidth) / 2f;
        // Places 3 and 4 fall to the default case and are centered vertically.
        float wy = switch (alertPlace.index) {
            case 0 -> 36f;
            case 1 -> screenHeight / 2f + 24f;
            case 2 -> screenHeight - windowHeight - 62f;
            default -> (screenHeight - windowHeight) / 2f;
        };
        double time = System.nanoTime() / 1e9;
        float alpha = Gfx.getAlpha();
        // The alpha flips every 300 ms; it is saved first and restored at the end so other HUD
        // drawing is not dimmed.
        if (alertBlink.value && System.currentTimeMillis() / 300 % 2 == 0) {
            Gfx.setAlpha(alpha * 0.45f);
        }
        HudStyle.neon = 1f;
        HudStyle.panel(context, alertLook.index, wx, wy, windowWidth, windowHeight, 7f * scale,
                0xD00B0B0F, alertColor.index, time * 0.25);
        int rgb = Palette.color(alertColor.index, time * 0.25, 255);
        for (int i = 0; i < lines.size(); i++) {
            // Centers each line in its row, e.g. at scale 1 the first baseline is wy + 4 + 9 = wy
            // + 13.
            float baseline = wy + pad / 2 + i * lineHeight + lineHeight / 2f;
            if (alertIcon.value) {
                context.method_51448().pushMatrix();
                context.method_51448().translate(wx + pad, baseline - 8f * scale);
                context.method_51448().scale(scale, scale);
                // The item is drawn at the origin of the translated and scaled matrix;
                // Gfx.beginGui is called again after the pop, before the next Gfx.text.
                context.method_51427(message.get(i).stack, 0, 0);
                context.method_51448().popMatrix();
                Gfx.beginGui();
            }
            Gfx.text(context, Gfx.Face.BOLD, lines.get(i), wx + pad + iconWidth, baseline, rgb, font);
        }
        Gfx.setAlpha(alpha);
    }

    @Override
    protected void draw(class_332 context, float x, float y, boolean preview) {
        class_310 mc = class_310.method_1551();
        Gfx.beginGui();
        float scale = k();
        float rowHeight = (20f + (float) spacing.value) * scale;
        float font = 11f * scale;
        // Same slot order as WATCH; the hand slots are appended only when hands is on.
        class_1304[] slots = hands.value
                ? new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172,
                class_1304.field_6166, class_1304.field_6173, class_1304.field_6171}
                : new class_1304[]{class_1304.field_6169, class_1304.field_6174, class_1304.field_6172,
                class_1304.field_6166};
        class_1799[] stacks = new class_1799[slots.length];
        boolean any = false;
        for (int i = 0; i < slots.length; i++) {
            stacks[i] = mc.field_1724 == null ? class_1799.field_8037
                    : mc.field_1724.method_6118(slots[i]);
            any |= !stacks[i].method_7960();
        }
        // In preview with nothing equipped, sample items fill the array; only the first
        // stacks.length samples (4 or 6) are used.
        if (!any && preview) {
            class_1799[] sample = {new class_1799(class_1802.field_8805), new class_1799(class_1802.field_8058),
                    new class_1799(class_1802.field_8348), new class_1799(class_1802.field_8285),
                    new class_1799(class_1802.field_8802), new class_1799(class_1802.field_8255)};
            for (int i = 0; i < stacks.length; i++) {
                stacks[i] = sample[i];
            }
            any = true;
        }
        // Nothing to show sets w and h to 0 and skips drawing.
        if (!any) {
            w = 0;
            h = 0;
            return;
        }
        int count = 0;
        for (class_1799 stack : stacks) {
            if (!stack.method_7960()) {
                count++;
            }
        }
        float cellSize = 20f * scale;
        // Cell plus an optional 44-unit text column, an 8-unit gap and the spacing; at scale 1
        // with spacing 0 and percent mode the step is 72, so four items in a row give w = 4 × 72 +
        // 10 = 298.
        float step = cellSize
                + (durability.index == 2 ? 0f : 44f * scale) + 8f * scale + (float) spacing.value * scale;
        // Only non-empty stacks are counted, so empty slots leave no gaps. Vertically, the last
        // row's spacing is subtracted: four rows at scale 1 give h = 80 + 10 = 90.
        w = horizontal.value ? count * step + 10 * scale : step + 10 * scale;
        h = horizontal.value ? 20 * scale + 10 * scale : count * rowHeight - (float) spacing.value * scale + 10 * scale;
        int shown = 0;
        for (class_1799 stack : stacks) {
            if (stack.method_7960()) {
                continue;
            }
            float slotX = horizontal.value ? x + 7 * scale + shown * step : x + 7 * scale;
            float slotY = horizontal.value ? y + 5 * scale : y + 5 * scale + shown * rowHeight;
            // The backing panel is phase-shifted by 0.08 per shown item so the cells do not
            // animate in step.
            if (slotStyle.index > 0) {
                HudStyle.panel(context, slotStyle.index - 1, slotX, slotY, 20 * scale, 20 * scale, 4 * scale,
                        HudStyle.back(bgColor.index, 200), accent.index, phase() + shown * 0.08);
                Gfx.beginGui();
            }
            context.method_51448().pushMatrix();
            context.method_51448().translate(slotX + 2 * scale, slotY + 2 * scale);
            context.method_51448().scale(scale, scale);
            context.method_51427(stack, 0, 0);
            context.method_51448().popMatrix();
            Gfx.beginGui();
            if (stack.method_7963()) {
                int durabilityLeft = stack.method_7936() - stack.method_7919();
                float usage = (float) durabilityLeft / stack.method_7936();
                // In preview, the fourth shown item at full durability is drawn as 10% so the
                // low-durability look can be seen.
                if (preview && usage >= 1f && shown == 3) {
                    usage = 0.10f;
                }
                // Fades from red at 0 to green at full durability.
                int color = Gfx.lerp(0xFFFF5555, 0xFF55FF77, usage);
                // Blinks every 350 ms while the left fraction is at or below warnAt percent, e.g.
                // 0.12 against 15.
                if (warn.value && usage * 100 <= warnAt.value && System.currentTimeMillis() / 350 % 2 == 0) {
                    Gfx.box(context, slotX, slotY, 20 * scale, 20 * scale, 4 * scale,
                            0x55FF3030, 0xFFFF4040);
                }
                if (durability.index != 2) {
                    // Mode 1 shows raw remaining points; modes 0 and 4 show the rounded percent.
                    String label = durability.index == 1 ? Integer.toString(durabilityLeft)
                            : Math.round(usage * 100) + "%";
                    if (durability.index >= 3) {
                        // Bar-only mode centers the bar in the cell; mode 4 moves it lower so the
                        // percent text fits above.
                        float barY = durability.index == 3 ? slotY + 9 * scale : slotY + 15 * scale;
                        Gfx.rrect(context, slotX + 22 * scale, barY, 36 * scale, 3 * scale, 1.5f * scale,
                                0x66000000);
                        // Fill width never goes below 3 units, so an almost broken item still
                        // shows a visible sliver.
                        Gfx.rrect(context, slotX + 22 * scale, barY,
                                Math.max(3 * scale, 36 * scale * usage), 3 * scale, 1.5f * scale, color);
                    }
                    if (durability.index != 3) {
                        Gfx.text(context, Gfx.Face.MEDIUM, label, slotX + 22 * scale,
                                slotY + (durability.index == 4 ? 8 * scale : 10 * scale), color, font);
                    }
                }
            } else if (durability.index != 2 && stack.method_7947() > 1) {
                // Items without durability show their stack count instead, but only for counts
                // above one.
                Gfx.text(context, Gfx.Face.MEDIUM, "x" + stack.method_7947(), slotX + 22 * scale,
                        slotY + 10 * scale, ink(), font);
            }
            shown++;
        }
    }
}
