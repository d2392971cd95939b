/*
 * Counts selected items in the player's inventory and draws them as a grid of item icons, each
 * followed by its count. Each toggle is paired by index with an item set. Most sets are counted by
 * item type. A run of sets is counted instead by lower-cased display-name substrings, taken from a
 * name snapshot made in the same pass. Counts are recomputed at most once per player tick, except
 * in preview where they are redone every call. Layout size (w, h) is set during each draw, and
 * drops to zero when nothing is shown.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;

import java.util.Locale;

import net.minecraft.class_1661;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_310;
import net.minecraft.class_332;

/** Counts important inventory items. Custom server items (disorientation, traps, aura and the like)
 *  are recognised by their names. */
public final class ItemOverlay extends HudModule {
    public final Setting.Bool totems = new Setting.Bool("totems", "Тотемы бессмертия", true);
    public final Setting.Bool apples = new Setting.Bool("apples", "Золотые яблоки", true);
    public final Setting.Bool enchantedApples = new Setting.Bool("enchantedApples", "Зачарованные золотые яблоки", true);
    public final Setting.Bool pearls = new Setting.Bool("pearls", "Жемчуг Края", true);
    public final Setting.Bool crystals = new Setting.Bool("crystals", "Кристаллы Края", false);
    public final Setting.Bool arrows = new Setting.Bool("arrows", "Стрелы", false);
    public final Setting.Bool xp = new Setting.Bool("xp", "Пузырьки опыта", false);
    public final Setting.Bool disorientation = new Setting.Bool("disorientation", "Дезориентация", true);
    public final Setting.Bool revealDust = new Setting.Bool("revealDust", "Явная пыль", true);
    public final Setting.Bool traps = new Setting.Bool("traps", "Трапки", true);
    public final Setting.Bool plates = new Setting.Bool("plates", "Пласты", false);
    public final Setting.Bool fireTornado = new Setting.Bool("fireTornado", "Огненный смерч", false);
    public final Setting.Bool godAura = new Setting.Bool("godAura", "Божья аура", true);
    public final Setting.Bool freezeSnowball = new Setting.Bool("freezeSnowball", "Снежок-заморозка", true);
    public final Setting.Bool paranoiaArrows = new Setting.Bool("paranoiaArrows", "Стрелы паранойи", true);
    public final Setting.Bool iceArrows = new Setting.Bool("iceArrows", "Ледяные стрелы", true);
    public final Setting.Bool fireballs = new Setting.Bool("fireballs", "Огненные шары", false);
    public final Setting.Bool chorus = new Setting.Bool("chorus", "Плоды хоруса", false);
    public final Setting.Bool fireworks = new Setting.Bool("fireworks", "Фейерверки", false);
    public final Setting.Bool potions = new Setting.Bool("potions", "Боевые зелья", false);
    public final Setting.Bool obsidian = new Setting.Bool("obsidian", "Обсидиан", false);
    public final Setting.Bool cobwebs = new Setting.Bool("cobwebs", "Паутина", false);
    public final Setting.Bool hideZero = new Setting.Bool("hideZero", "Скрывать, если предмета нет", false);
    /**
     * Range 1 to 12, so the per-row divisor in draw is never zero.
     */
    public final Setting.Slider columns = new Setting.Slider("columns", "Предметов в строке", 1, 12, 1, 6);
    public final Setting.Mode cellStyle = new Setting.Mode("cellStyle", "Подложка предмета", 0, ArmorHud.slotModes());
    public final Setting.Slider spacing = new Setting.Slider("spacing", "Расстояние между предметами", 0, 16, 1, 0);
    public final Setting.Bool dimZero = new Setting.Bool("dimZero", "Красный ноль, если предмета нет", true);

    @Override protected boolean neonUsed() { return super.neonUsed() || Draft.mode(cellStyle) == 6; }

    /**
     * Adds the stack size of every inventory slot whose stack matches any item in the set, so a
     * set of three arrow kinds gives one total for all of them.
     */
    private int count(class_310 mc, class_1792... items) {
        if (mc.field_1724 == null) return 0;
        int n = 0;
        class_1661 inv = mc.field_1724.method_31548();
        for (int i = 0; i < inv.method_5439(); i++) {
            class_1799 s = inv.method_5438(i);
            for (class_1792 it : items) if (s.method_31574(it)) n += s.method_7947();
        }
        return n;
    }

    /** Count by a substring of the lower-cased item name - for custom items recognised only by name. */
    private int named(class_310 mc, String... needles) {
        // Reads the names and amounts arrays filled by readNames, so readNames must run first in
        // the same pass. The break stops a slot that matches two needles from being counted twice.
        int n = 0;
        for (int i = 0; i < names.length; i++)
            for (String needle : needles) if (names[i].contains(needle)) { n += amounts[i]; break; }
        return n;
    }

    /** The inventory's item names and counts - read once per tick. */
    private String[] names = new String[0];
    private int[] amounts = new int[0];

    /**
     * Needs a non-null player, which draw checks before calling it. Rebuilds both arrays at the
     * inventory's current size, so each index matches a slot.
     */
    private void readNames(class_310 mc) {
        class_1661 inv = mc.field_1724.method_31548();
        names = new String[inv.method_5439()];
        amounts = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            class_1799 s = inv.method_5438(i);
            amounts[i] = s.method_7947();
            // Empty slots get an empty name without reading a display name. Other names are
            // lower-cased with Locale.ROOT and have ё folded to е, so lower-case needles written
            // with е match either spelling.
            names[i] = s.method_7960() ? "" : s.method_7964().getString().toLowerCase(Locale.ROOT).replace('ё', 'е');
        }
    }

    /** The amounts are computed once per tick (every frame in the preview), not per frame. */
    private int[] counted;
    /**
     * Holds the player tick of the last recount, or -1 when there was no player.
     */
    private int countedAt = -1;

    public ItemOverlay() {
        super("itemoverlay", "Item Overlay",
              "Показывает количество важных предметов в инвентаре: тотемы, яблоки, жемчуг, стрелы",
              "stack", 0.012, 0.27);
        // Settings are registered in this order, with layout options before the item toggles.
        for (Setting s : new Setting[] { columns, cellStyle, spacing, dimZero, totems, apples, enchantedApples, pearls, crystals, arrows, xp, disorientation, revealDust, traps, plates, fireTornado, godAura, freezeSnowball, paranoiaArrows, iceArrows, fireballs, chorus, fireworks, potions, obsidian, cobwebs, hideZero })
            settings.add(s);
        totems.icon(class_1802.field_8288);
        apples.icon(class_1802.field_8463);
        enchantedApples.icon(class_1802.field_8367);
        pearls.icon(class_1802.field_8634);
        crystals.icon(class_1802.field_8301);
        arrows.icon(class_1802.field_8107);
        xp.icon(class_1802.field_8287);
        // Fireballs below reuses this icon, as obsidian reuses the plates icon. Each toggle's icon
        // equals the first item of its set in draw.
        disorientation.icon(class_1802.field_8814);
        revealDust.icon(class_1802.field_8601);
        traps.icon(class_1802.field_8076);
        plates.icon(class_1802.field_8281);
        fireTornado.icon(class_1802.field_8183);
        godAura.icon(class_1802.field_8137);
        freezeSnowball.icon(class_1802.field_8543);
        paranoiaArrows.icon(class_1802.field_8087);
        iceArrows.icon(class_1802.field_8236);
        fireballs.icon(class_1802.field_8814);
        chorus.icon(class_1802.field_8233);
        fireworks.icon(class_1802.field_8639);
        potions.icon(class_1802.field_8436);
        obsidian.icon(class_1802.field_8281);
        cobwebs.icon(class_1802.field_8786);
        // Offered only while zeros are shown, since hidden zero counts are never drawn and cannot
        // be tinted.
        dimZero.showIf(() -> !Draft.bool(hideZero));
        finishSettings();
    }

    @Override protected void draw(class_332 ctx, float sx, float sy, boolean preview) {
        class_310 mc = class_310.method_1551();
        Gfx.beginGui();
        // k scales every size, and one item icon is 22 units wide.
        float k = k(), icon = 22 * k;
        // One item set per toggle, in the order of `on`; the first item of a set is the drawn icon.
        // Sets 7..16 are counted by item name instead.
        class_1792[][] itemSets = {
            { class_1802.field_8288 }, { class_1802.field_8463 },
            { class_1802.field_8367 }, { class_1802.field_8634 },
            { class_1802.field_8301 }, { class_1802.field_8107, class_1802.field_8236, class_1802.field_8087 },
            { class_1802.field_8287 }, { class_1802.field_8814 },
            { class_1802.field_8601 }, { class_1802.field_8076 },
            { class_1802.field_8281 }, { class_1802.field_8183 },
            { class_1802.field_8137 }, { class_1802.field_8543 },
            { class_1802.field_8087 }, { class_1802.field_8236 },
            { class_1802.field_8814 }, { class_1802.field_8233 },
            { class_1802.field_8639 }, { class_1802.field_8574, class_1802.field_8436, class_1802.field_8150 },
            { class_1802.field_8281 }, { class_1802.field_8786 }
        };
        // Index i here must match itemSets[i] and the switch cases below. Reordering one array
        // without the others pairs toggles with the wrong counts.
        boolean[] on = { totems.value, apples.value, enchantedApples.value, pearls.value, crystals.value,
                         arrows.value, xp.value, disorientation.value, revealDust.value, traps.value, plates.value, fireTornado.value,
                         godAura.value, freezeSnowball.value, paranoiaArrows.value, iceArrows.value, fireballs.value, chorus.value, fireworks.value,
                         potions.value, obsidian.value, cobwebs.value };
        int shown = 0;
        // With no player the tick is -1, the same as the initial countedAt. The null check on
        // counted still forces the first fill.
        int tick = mc.field_1724 == null ? -1 : mc.field_1724.field_6012;
        if (counted == null || tick != countedAt || preview) {
            countedAt = tick;
            counted = new int[itemSets.length];
            if (mc.field_1724 != null) {
                readNames(mc);
                // Disabled sets are skipped and keep a count of 0.
                for (int i = 0; i < itemSets.length; i++) if (on[i]) counted[i] = switch (i) {
                    case 7 -> named(mc, "дезориентац");
                    case 8 -> named(mc, "явная пыль");
                    case 9 -> named(mc, "трапк");
                    case 10 -> named(mc, "пласт");
                    case 11 -> named(mc, "огненный смерч");
                    case 12 -> named(mc, "божья аура", "божественная аура");
                    case 13 -> named(mc, "снежок замороз", "снежок-замороз");
                    case 14 -> named(mc, "стрела параной", "стрелы параной");
                    case 15 -> named(mc, "ледяная стрела", "ледяные стрелы");
                    case 16 -> named(mc, "огненный шар");
                    default -> count(mc, itemSets[i]);
                };
            }
        }
        // Works on a copy so the preview placeholders below never enter the cache.
        int[] counts = counted.clone();
        for (int i = 0; i < itemSets.length; i++) {
            // In preview, empty vanilla sets 0 to 6 get sample numbers. For example, pearls (i =
            // 3) shows 16 and arrows (i = 5) shows 32.
            if (preview && counts[i] == 0 && i < 7) counts[i] = new int[]{ 2, 5, 1, 16, 4, 32, 12 }[i];
            // Uses the same test as the skip in the drawing loop, so shown equals the number of
            // cells drawn.
            if (on[i] && (counts[i] > 0 || !hideZero.value)) shown++;
        }
        // Zero size hides the module, and drawing stops here.
        if (shown == 0) { w = 0; h = 0; return; }
        int perRow = (int) columns.value;
        // For example, k = 1 and spacing 0 give cellW = 22 + 22 = 44 and cellH = 22 + 4 = 26.
        float cellW = icon + (22 + (float) spacing.value) * k, cellH = icon + (4 + (float) spacing.value) * k;
        // With 6 per row and 8 shown items, w = 6 * 44 + 6 = 270 and h = ceil(8 / 6) * 26 + 6 = 2
        // * 26 + 6 = 58, with 3k of padding on each side.
        w = Math.min(perRow, shown) * cellW + 6 * k;
        h = (int) Math.ceil(shown / (double) perRow) * cellH + 6 * k;
        int drawn = 0;
        for (int i = 0; i < itemSets.length; i++) {
            if (!on[i] || (counts[i] == 0 && hideZero.value)) continue;
            // Cells fill row by row. With 6 per row, the eighth cell (drawn = 7) goes to column 1
            // of row 1.
            float cx = sx + 3 * k + (drawn % perRow) * cellW;
            float cy = sy + 3 * k + (drawn / perRow) * cellH;
            Gfx.beginGui();
            // Index 0 means no backing panel, so the panel style is the index minus one. The phase
            // is offset by 0.06 per cell.
            if (cellStyle.index > 0)
                HudStyle.panel(ctx, cellStyle.index - 1, cx, cy, icon + 20 * k, icon, 4 * k,
                               HudStyle.back(bgColor.index, 130), accent.index, phase() + drawn * 0.06);
            // The item is drawn at its native size under a matrix translated into the cell and
            // scaled by k. The pop undoes this before the text is drawn.
            ctx.method_51448().pushMatrix();
            ctx.method_51448().translate(cx + 3 * k, cy + 2 * k);
            ctx.method_51448().scale(k, k);
            // Only the first item of a set is drawn as its icon.
            ctx.method_51427(new class_1799(itemSets[i][0]), 0, 0);
            ctx.method_51448().popMatrix();
            Gfx.text(ctx, Gfx.Face.BOLD, Integer.toString(counts[i]),
                     cx + icon + 2 * k, cy + icon / 2f, counts[i] == 0 && dimZero.value ? 0xFFFF7A7A : ink(), 12 * k);
            drawn++;
        }
    }
}
