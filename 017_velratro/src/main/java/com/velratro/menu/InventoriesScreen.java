/*
 * Draws a two-pane screen: on the left, a scrollable list of saved inventory templates with save,
 * load or disable, and delete actions; on the right, a read-only slot grid for one template. Each
 * draw call does three things: it re-picks the previewed template, clamps the scroll offset and
 * paints the rows. Row hit areas and buttons are added only while the mouse is inside the list
 * band. The slot helper paints each preview cell. The wheel handler only changes scroll, and the
 * next draw brings it back into range.
 */
package com.velratro.menu;

import com.velratro.gui.Gfx;
import com.velratro.gui.Toasts;
import com.velratro.module.InventoryManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1799;
import net.minecraft.class_332;
import net.minecraft.class_437;

/** Inventory manager: saved templates with item previews. */
public final class InventoriesScreen extends MenuBase {
    /**
     * Template in the preview, re-picked in draw whenever it is null or no longer among the
     * manager's templates.
     */
    private InventoryManager.Template shown;
    /**
     * Pixel offset of the list; the wheel can push it out of range, and draw clamps it.
     */
    private float scroll;

    public InventoriesScreen(class_437 parent) {
        super("Менеджер инвентарей", parent);
        fw = 1160;
        fh = 660;
    }

    @Override
    protected void draw(class_332 g) {
        InventoryManager im = InventoryManager.INSTANCE;
        // frame returns the y just below its header; 20 adds a gap.
        float cy = this.frame(g, fx, fy, fw, fh, "Менеджер инвентарей", this::back, "inv") + 20;
        float left = fx + 24;
        float half = 520;
        float bottom = fy + fh - 24;

        textButton(g, "inv-save", left, cy, half, 48, "Сохранить текущий инвентарь", true, () -> {
            List<Field> fields = new ArrayList<>();
            fields.add(new Field("Название", "Например: PvP набор", "", 32, length -> length >= 32));
            form("Новый инвентарь", "Сохранить", fields, v -> im.save(v.get(0)));
        });

        InventoryManager.Template active = im.active();
        // Fallback order: the active template, else the first saved one, else null when nothing is
        // saved.
        if (shown == null || !im.templates().contains(shown)) shown = active != null ? active :
                im.templates().isEmpty() ? null : im.templates().get(0);

        float listTop = cy + 62;
        float listHeight = bottom - listTop;
        float rowH = 72;
        // Clamps scroll to between 0 and total row height minus visible height; e.g. 10 templates
        // give 720, so a 500-high list allows up to 220, and a list that fits allows only 0.
        scroll = Math.max(0, Math.min(Math.max(0, im.templates().size() * rowH - listHeight), scroll));
        // Rows scrolled past either edge are clipped to the list area.
        Gfx.scissor(g, left - 4, listTop, half + 8, listHeight);
        float ry = listTop - scroll;
        int iterator = 0;
        // Walks a copy, so saving or removing through the callbacks does not disturb this loop.
        for (InventoryManager.Template template : new ArrayList<>(im.templates())) {
            // Keeps clipped rows above or below the band from reacting to the mouse.
            boolean hoveredRow = my > listTop && my < bottom;
            float hover = hover("it" + iterator, hoveredRow && mx >= left && mx < left + half && my >= ry && my < ry + rowH - 8);
            // The previewed row is fully highlighted; other rows blend by their hover amount.
            Gfx.box(g, left, ry, half, rowH - 8, 12, Gfx.lerp(th.control, th.selected, template == shown ? 1 : hover),
                    Gfx.lerp(th.border, borderHi(), template == shown ? 1 : hover));
            // Name wrapped to one line at the width left beside the buttons.
            Gfx.text(g, Gfx.Face.BOLD, Gfx.wrap(Gfx.Face.BOLD, template.name, 15, half - 230, 1).get(0), left + 18, ry + 22, th.text, 15);
            Gfx.text(g, Gfx.Face.REGULAR, "Предметов: " + template.count() + (template == active ? " · подсказки включены" : ""),
                    left + 18, ry + 44, th.muted, 13);
            if (hoveredRow) {
                this.hits.add(new Hit(left, ry, half, rowH - 8, () -> shown = template));
                textButton(g, "il" + iterator, left + half - 192, ry + 13, 130, 38, template == active ? "Выключить" : "Загрузить", template != active, () -> {
                    // Activating null turns hints off when this template is already the active
                    // one.
                    im.activate(template == im.active() ? null : template);
                    shown = template;
                    Toasts.show(im.active() == null ? "Подсказки выключены" : "Откройте инвентарь: подсказки на слотах", Toasts.Kind.INFO);
                });
                iconButton(g, "ix" + iterator, left + half - 52, ry + 13, 38, 38, "trash", 18, () -> confirm(
                        "Удалить инвентарь?", "«" + template.name + "» будет удалён.", "Удалить", () -> im.remove(template)));
            }
            ry += rowH;
            iterator++;
        }
        g.method_44380();

        if (im.templates().isEmpty()) {
            Gfx.text(g, Gfx.Face.REGULAR, "• Соберите инвентарь как вам удобно и сохраните.", left + 4, listTop + 20, th.muted, 14);
            Gfx.text(g, Gfx.Face.REGULAR, "• Потом нажмите «Загрузить»: появятся подсказки.", left + 4, listTop + 44, th.muted, 14);
        }

        // Preview (read-only)
        float right = left + half + 20;
        float rw = fx + fw - 24 - right;
        Gfx.box(g, right, cy, rw, bottom - cy, 14, th.control, th.border);
        Gfx.text(g, Gfx.Face.BOLD, shown == null ? "Просмотр" : "Просмотр: " + shown.name, right + 20, cy + 28, th.text, 17);
        // Nine equal columns fit inside 20 px of padding on each side.
        float cell = (rw - 40) / 9;
        float py = cy + 60;
        for (int i = 0; i < 4; i++)
            slot(g, shown, 39 - i, right + 20 + i * cell, py, cell); // armor
        slot(g, shown, 40, right + 20 + 8 * cell, py, cell); // off-hand
        for (int i = 9; i < 36; i++)
            slot(g, shown, i, right + 20 + i % 9 * cell, py + cell + 14 + (i / 9 - 1) * cell, cell);
        for (int i = 0; i < 9; i++)
            slot(g, shown, i, right + 20 + i * cell, py + cell * 4 + 28, cell);
    }

    /**
     * Draws the cell frame every time, then the item only if both the template and that slot are
     * non-null.
     */
    private void slot(class_332 g, InventoryManager.Template template, int index, float x, float y, float size) {
        Gfx.box(g, x + 2, y + 2, size - 4, size - 4, 6, th.selected, th.border);
        if (template == null || template.items[index] == null) return;
        class_1799 stack = template.items[index];
        g.method_51448().pushMatrix();
        g.method_51448().translate(Gfx.guiX(x + size * 0.14f), Gfx.guiY(y + size * 0.14f));
        // Scales the 16-unit item to 72% of the cell, inset 14% from its corner; a 50 px cell
        // gives 36 px times the GUI scale.
        float scale = Gfx.scale() * size * 0.72f / 16f;
        g.method_51448().scale(scale, scale);
        g.method_51427(stack, 0, 0);
        g.method_51431(this.field_22793, stack, 0, 0);
        g.method_51448().popMatrix();
    }

    @Override
    public boolean method_25401(double x, double y, double horizontal, double vertical) {
        // One wheel step moves one 72 px row; a positive value scrolls toward the top.
        scroll -= (float) vertical * 72;
        return true;
    }
}
