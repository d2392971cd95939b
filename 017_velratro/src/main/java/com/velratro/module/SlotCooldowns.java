package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;
import com.velratro.mixin.CooldownEndAccessor;
import com.velratro.mixin.CooldownsAccessor;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1661;
import net.minecraft.class_1796;
import net.minecraft.class_1799;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_7923;

/**
 * Серый слот и цифры, пока предмет на откате. Два источника: сама игра
 * и сообщения сервера вида «осталось N сек».
 */
public final class SlotCooldowns extends Module {

    public static SlotCooldowns INSTANCE;

    public final Setting.Bool game = new Setting.Bool("game",
            "Кулдауны самой игры (жемчуг, плод хоруса и серверные)", true);
    public final Setting.Bool chat = new Setting.Bool("chat",
            "Из сообщений сервера «осталось N сек»", true);
    public final Setting.Bool gray = new Setting.Bool("gray", "Делать слот серым", true);
    public final Setting.Slider grayAlpha = new Setting.Slider("grayAlpha", "Плотность серого, %", 20, 90, 5, 55);
    public final Setting.Bool tenths = new Setting.Bool("tenths", "Десятые доли, когда меньше 10 сек", true);
    public final Setting.Mode color = new Setting.Mode("color", "Цвет числа", 0, Palette.NAMES);
    public final Setting.Slider textSize = new Setting.Slider("textSize", "Размер числа", 6, 12, 1, 8);

    /** ключ предмета → момент окончания по чату (мс) */
    private final Map<String, Long> fromChat = new HashMap<>();
    /** ключ последнего использованного предмета и когда его использовали; сообщение чата принимается в течение 1,5 с */
    private String used = "";
    private long usedAt;

    public SlotCooldowns() {
        super("slotcooldowns", "Item Cooldowns",
                "Серый слот и секунды до использования в хотбаре и инвентаре", "flask");
        INSTANCE = this;
        keybind.key = -1;
        for (Setting s : new Setting[]{game, chat, gray, grayAlpha, tenths, color, textSize})
            settings.add(s);
        grayAlpha.showIf(() -> Draft.bool(gray));
        finishSettings();
    }

    private static String key(class_1799 s) {
        // Registry id plus display name, so renamed items of one type keep separate chat
        // cooldowns.
        return class_7923.field_41178.method_10221(s.method_7909()) + "|" + s.method_7964().getString();
    }

    @Override
    public void tick() {
        class_310 m = class_310.method_1551();
        // Chat-derived cooldowns are dropped whenever there is no player.
        if (m.field_1724 == null) { fromChat.clear(); return; }
        // Remembers the held item while the use key is down and no screen is open.
        if (m.field_1755 == null && m.field_1690.field_1904.method_1434() && !m.field_1724.method_6047().method_7960()) {
            used = key(m.field_1724.method_6047());
            usedAt = System.currentTimeMillis();
        }
    }

    public static void onMessage(class_2561 component) {
        SlotCooldowns m = INSTANCE;
        if (m == null || !m.isActive() || !m.chat.value || m.used.isEmpty()) return;
        // A message counts only within 1500 ms of the last use and is credited to that item,
        // replacing any earlier entry.
        if (System.currentTimeMillis() - m.usedAt > 1500) return;
        double sec = parse(component.getString());
        if (sec > 0) m.fromChat.put(m.used, System.currentTimeMillis() + (long) (sec * 1000));
    }

    /** Секунды из текста сообщения или -1, если его не удалось разобрать. */
    public static double parse(String text) {
        // Colour codes are stripped and text lowercased, so the pattern sees plain lowercase
        // words.
        String s = text.replaceAll("§.", "").toLowerCase(Locale.ROOT);
        // Lines containing "<" or " | " are never parsed.
        if (s.contains("<") || s.contains(" | ")) return -1;
        Matcher mm = LEFT.matcher(s);
        if (!mm.find()) return -1;
        // "осталось 1 мин 30 сек" gives 30 + 60 = 90. "2,5 сек" gives 2.5.
        double sec = Double.parseDouble(mm.group(2).replace(',', '.'))
                + (mm.group(1) == null ? 0 : Integer.parseInt(mm.group(1)) * 60);
        // Anything not strictly between 0 and 3600 seconds is rejected.
        return sec > 0 && sec < 3600 ? sec : -1;
    }

    private static final Pattern LEFT = Pattern.compile(
            "(?:осталось|через|подождите|кд)\\D{0,12}?(?:(\\d+)\\s*мин\\D{0,4}?)?(\\d+(?:[.,]\\d+)?)\\s*сек");

    /** Сколько секунд осталось у предмета. */
    public double left(class_1799 stack) {
        class_310 m = class_310.method_1551();
        if (stack.method_7960() || m.field_1724 == null) return 0;
        double left = 0;
        if (game.value) {
            class_1796 c = m.field_1724.method_7357();
            Object entry = ((CooldownsAccessor) c).velratro$map()
                    .get(c.method_62836(stack));
            if (entry != null)
                left = (((CooldownEndAccessor) entry).velratro$end()
                        - ((CooldownsAccessor) c).velratro$tick()) / 20.0;
        }
        if (chat.value && !fromChat.isEmpty()) {
            Long until = fromChat.get(key(stack));
            // The longer of the two sources wins. Expired chat entries go negative and are clamped
            // below.
            if (until != null) left = Math.max(left, (until - System.currentTimeMillis()) / 1000.0);
        }
        return Math.max(0, left);
    }

    /** Все активные откаты в инвентаре, до шести, по пути id предмета. */
    public Map<String, Double> active() {
        Map<String, Double> out = new LinkedHashMap<>();
        class_310 m = class_310.method_1551();
        if (m.field_1724 == null) return out;
        class_1661 inv = m.field_1724.method_31548();
        // Stops at six entries. Keys are item paths, so several stacks of one item collapse into
        // one entry.
        for (int i = 0; i < inv.method_5439() && out.size() < 6; i++) {
            class_1799 s = inv.method_5438(i);
            double sec = left(s);
            // Cooldowns of 0.2 s or less are left out.
            if (sec > 0.2)
                out.put(class_7923.field_41178.method_10221(s.method_7909()).method_12832(), sec);
        }
        return out;
    }

    /** Рисуем серый и цифры поверх клетки слота. */
    public static void draw(class_332 g, int x, int y, class_1799 stack) {
        SlotCooldowns m = INSTANCE;
        if (m == null || !m.isActive()) return;
        double left = m.left(stack);
        if (left <= 0) return;
        // Percent to alpha byte: 55 % gives 140, over grey 0x5A5A5A.
        if (m.gray.value) g.method_25294(x, y, x + 16, y + 16, ((int) (m.grayAlpha.value * 2.55) << 24) | 0x5A5A5A);
        String t;
        // From 60 s up, whole minutes rounded down (90 s shows "1м"). Under 10 s, tenths ("9.4").
        // Otherwise rounded up (12.1 shows "13").
        if (left >= 60) t = (int) (left / 60) + "м";
        else if (left < 10 && m.tenths.value) t = String.format(Locale.ROOT, "%.1f", left);
        else t = Integer.toString((int) Math.ceil(left));
        float sz = (float) m.textSize.value;
        float w = Gfx.width(Gfx.Face.BOLD, t, sz);
        g.method_71048();
        Gfx.beginGui();
        // Dark shadow half a pixel down-right, then the coloured number on top.
        Gfx.text(g, Gfx.Face.BOLD, t, x + 8.5f - w / 2f, y + 8.5f, 0xCC000000, sz);
        Gfx.text(g, Gfx.Face.BOLD, t, x + 8 - w / 2f, y + 8,
                Palette.color(m.color.index, System.nanoTime() / 4e9, 0xFF), sz);
    }
}
