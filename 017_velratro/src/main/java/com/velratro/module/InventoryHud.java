/*
 * Draws the player's inventory as a 9-column grid with three storage rows, plus an optional hotbar
 * row on top. Each cell may get a HudStyle panel and an item with its count. The hotbar row reads
 * slots 0–8 and the storage rows read slots 9–35. The constructor registers the settings and ties
 * the visibility of three of them to the draft values of slots and hotbar. In preview, empty slots
 * 0, 1, 2 and 9 get sample items so the layout can be seen.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;

/** Player inventory drawn as a grid of slots. */
public final class InventoryHud extends HudModule {
    public final Setting.Bool hotbar = new Setting.Bool("hotbar", "Показывать хотбар", false);
    public final Setting.Bool slots = new Setting.Bool("slots", "Показывать ячейки", true);
    public final Setting.Mode slotStyle = new Setting.Mode("slotStyle", "Вид ячеек", 0, HudStyle.PANELS);
    public final Setting.Slider slotAlpha = new Setting.Slider(
        "slotAlpha",
        "Прозрачность ячеек, %",
        5,
        100,
        5,
        40
    );
    public final Setting.Slider gap = new Setting.Slider(
        "gap",
        "Расстояние между ячейками",
        0,
        8,
        1,
        0
    );
    public final Setting.Bool counts = new Setting.Bool(
        "counts",
        "Количество и прочность",
        true
    );
    public final Setting.Bool markHand = new Setting.Bool(
        "markHand",
        "Отмечать выбранный слот",
        true
    );

    public InventoryHud() {
        super("inventoryhud", "Inventory HUD", "Показывает содержимое вашего инвентаря прямо на экране",
            "grid", 0.02, 0.72);
        for (Setting setting : new Setting[]{ hotbar, slots, slotStyle, slotAlpha, gap, counts, markHand }) {
            settings.add(setting);
        }
        slotStyle.showIf(() -> Draft.bool(slots));
        slotAlpha.showIf(() -> Draft.bool(slots));
        markHand.showIf(() -> Draft.bool(hotbar));
        finishSettings();
    }

    @Override
    protected void draw(net.minecraft.class_332 g, float x, float y, boolean preview) {
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        Gfx.beginGui();
        float s = k();
        // Each cell is 18 units plus the gap, scaled by k(); gap 2 at scale 1 gives 20, so w =
        // 9·20 + 16 = 196.
        float slot = (18 + (float) gap.value) * s;
        float pad = 8 * s;
        int rows = 3 + (hotbar.value ? 1 : 0);
        w = 9 * slot + pad * 2;
        h = rows * slot + pad * 2;

        net.minecraft.class_1661 inventory = minecraft.field_1724 == null
            ? null
            : minecraft.field_1724.method_31548();
        for (int row = 0; row < rows; row++) {
            for (int column = 0; column < 9; column++) {
                // Hotbar row cells use the column directly; other rows skip the first 9 slots. Row
                // 1 column 3 with the hotbar shown is 9 + 0 + 3 = 12; row 2 column 8 without it is
                // 9 + 18 + 8 = 35.
                int index = hotbar.value && row == 0
                    ? column
                    : 9 + (row - (hotbar.value ? 1 : 0)) * 9 + column;
                float cx = x + pad + column * slot;
                float cy = y + pad + row * slot;
                Gfx.beginGui();
                if (slots.value) {
                    HudStyle.panel(
                        g,
                        slotStyle.index,
                        cx + 1 * s,
                        cy + 1 * s,
                        16 * s,
                        16 * s,
                        3 * s,
                        HudStyle.back(bgColor.index, (int) Math.round(slotAlpha.value * 2.55)),
                        accent.index,
                        phase() + (row + column) * 0.05
                    );
                }
                // The marked column is the inventory's selected slot. When there is no player it
                // falls back to column 0, which also avoids calling into the null inventory.
                if (markHand.value && hotbar.value && row == 0
                    && column == (minecraft.field_1724 == null ? 0 : inventory.method_67532())) {
                    Gfx.box(g, cx, cy, 18 * s, 18 * s, 4 * s, 0, Palette.color(accent.index, phase(), 255));
                }

                net.minecraft.class_1799 stack = inventory == null
                    ? net.minecraft.class_1799.field_8037
                    : inventory.method_5438(index);
                // Only fills empty cells in preview; slots 0–2 show only when the hotbar row is
                // on.
                if (preview && stack.method_7960()) {
                    stack = switch (index) {
                        case 0 -> new net.minecraft.class_1799(net.minecraft.class_1802.field_8802);
                        case 1 -> new net.minecraft.class_1799(net.minecraft.class_1802.field_8463);
                        case 2 -> new net.minecraft.class_1799(net.minecraft.class_1802.field_8634);
                        case 9 -> new net.minecraft.class_1799(net.minecraft.class_1802.field_8288);
                        default -> net.minecraft.class_1799.field_8037;
                    };
                }
                if (!stack.method_7960()) {
                    g.method_51448().pushMatrix();
                    // The item is placed at the 1-unit cell inset and drawn at 0,0 in a frame
                    // scaled by s, so it scales with the 16×16 panel.
                    g.method_51448().translate(cx + 1 * s, cy + 1 * s);
                    g.method_51448().scale(s, s);
                    g.method_51427(stack, 0, 0);
                    if (counts.value) g.method_51431(minecraft.field_1772, stack, 0, 0);
                    g.method_51448().popMatrix();
                }
            }
        }
    }

    @Override
    protected boolean neonUsed() {
        // Reports neon use when shown slots use style 5, the neon frame, read from the draft
        // values the settings screen edits.
        return super.neonUsed() || Draft.bool(slots) && Draft.mode(slotStyle) == 5;
    }
}
