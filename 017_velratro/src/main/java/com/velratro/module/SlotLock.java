package com.velratro.module;

import com.velratro.config.BlConfig;
import com.velratro.config.Draft;
import com.velratro.gui.Toasts;

import net.minecraft.class_1713;
import net.minecraft.class_1735;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_465;

/**
 * Защита выбранных слотов хотбара: предмет не выбросится случайно, пока
 * модуль включен. Замок ставится и снимается настраиваемой клавишей,
 * запертый слот помечается значком и, по желанию, подсветкой.
 */
public final class SlotLock extends Module {
    /**
     * Set by the constructor. The static helpers read it and treat null as "nothing is locked", so
     * they are safe to call before the module exists.
     */
    public static SlotLock INSTANCE;

    public final Setting.Bool notify = new Setting.Bool("notify", "Сообщать о блокировке", true);
    /** Замок ставится на текущий слот хотбара или на ячейку под курсором в инвентаре. */
    public final Setting.Combo toggleKey = new Setting.Combo("toggleKey",
            "Замок на слот: чем ставить и снимать",
            KeyInput.combo(342, 1000));
    public final Setting.Bool showIcon = new Setting.Bool("showIcon", "Значок замка на слоте", true);
    public final Setting.Mode iconPlace = new Setting.Mode("iconPlace", "Где значок", 1,
            "Слева сверху", "Справа сверху", "Слева снизу", "Справа снизу", "По центру");
    public final Setting.Slider iconSize = new Setting.Slider("iconSize", "Размер значка", 5, 12, 1, 7);
    public final Setting.Mode iconColor = new Setting.Mode("iconColor", "Цвет значка", 4, Palette.NAMES);
    public final Setting.Bool slotTint = new Setting.Bool("slotTint", "Подсвечивать запертый слот", false);
    public final Setting.Mode where = new Setting.Mode("where", "Где ставить замок", 0,
            "Только в инвентаре", "Только на хотбаре в игре", "В инвентаре и на хотбаре");
    /** Разрешить перекладывать, но не выкидывать. */
    public final Setting.Bool allowMove = new Setting.Bool("allowMove", "Разрешить перекладывать (только не выкидывать)", false);
    public final Setting.Bool[] slots = new Setting.Bool[9];
    private long lastToast;

    /**
     * Key state from the previous tick. A lock flips only on the press edge, so holding the key
     * flips it once rather than on every tick.
     */
    private boolean keyWas;
    private boolean carriedLocked; // курсор сейчас держит предмет из запертого слота

    public SlotLock() {
        super("slotlock", "Slot Lock",
                "Блокирует выброс предметов из выбранных слотов хотбара, чтобы случайно не выбросить важное",
                "hotbar");
        INSTANCE = this;
        keybind.key = -1;
        // The array is 0-based, but setting ids and labels are 1-based: slots[0] is saved as
        // "slot1".
        for (int index = 0; index < 9; index++) {
            slots[index] = new Setting.Bool("slot" + (index + 1), "Защитить слот " + (index + 1), false);
            settings.add(slots[index]);
        }
        settings.add(notify);
        settings.add(toggleKey);
        settings.add(where);
        settings.add(allowMove);
        settings.add(showIcon);
        settings.add(iconPlace.showIf(() -> Draft.bool(showIcon)));
        settings.add(iconSize.showIf(() -> Draft.bool(showIcon)));
        settings.add(iconColor.showIf(() -> Draft.bool(showIcon)));
        settings.add(slotTint);
        finishSettings();
    }

    /** Переключает замок на слоте. */
    public void flip(int index) {
        // An index outside 0..8 changes nothing: no save and no toast.
        if (index < 0 || index > 8) return;
        slots[index].value = !slots[index].value;
        // Saved on every flip so the lock survives a restart.
        BlConfig.save();
        if (notify.value) {
            Toasts.show("Слот " + (index + 1) + (slots[index].value ? " заперт" : " открыт"), Toasts.Kind.INFO);
        }
    }

    @Override
    public void tick() {
        class_310 client = class_310.method_1551();
        // This is false while the module is inactive or there is no player. A press made then is
        // not replayed later.
        boolean down = isActive() && client.field_1724 != null
                && KeyInput.isDown(client.method_22683(), toggleKey.key);
        if (down && !keyWas) {
            if (client.field_1755 == null) {
                // без открытого экрана - замок на текущий слот хотбара
                if (where.index != 0) flip(client.field_1724.method_31548().method_67532());
            } else if (where.index != 1 && client.field_1755 instanceof class_465<?> screen) {
                // в инвентаре - замок на ячейку под курсором
                class_1735 hovered = ItemScroller.hovered(screen);
                // Only cells whose field_7871 is the player's own method_31548() count. Cells of
                // the opened container are ignored. flip() drops any index above 8.
                if (hovered != null && hovered.field_7871 == client.field_1724.method_31548()) {
                    flip(hovered.method_34266());
                }
            }
        }
        // Written after the edge check. Moving it above would make every press look already held.
        keyWas = down;
    }

    /** Значок замка и подсветка запертого слота поверх ячейки. */
    public static void icon(class_332 graphics, int slotLeft, int slotTop, int index) {
        SlotLock module = INSTANCE;
        // locked() is false when INSTANCE is null, so module is non-null from here on.
        if (!locked(index)) return;
        // The time argument grows by 1 every 4 seconds, so the colour drifts slowly instead of
        // changing per frame.
        int color = Palette.color(module.iconColor.index, System.nanoTime() / 4e9, 0xFF);
        if (module.slotTint.value) {
            // Keeps the colour's RGB and replaces its alpha with 0x38. For example, 0xFF20C0FF
            // becomes 0x3820C0FF, a faint tint over the 16x16 cell.
            graphics.method_25294(slotLeft, slotTop, slotLeft + 16, slotTop + 16, 0x38000000 | (color & 0x00FFFFFF));
        }
        if (!module.showIcon.value) return;

        int size = (int) module.iconSize.value;
        int width = size;
        int height = size;
        // iconPlace: 0 top-left, 1 top-right, 2 bottom-left, 3 bottom-right, 4 centre. An even
        // index means left and an index below 2 means top. Corners overhang the cell by 1px: with
        // size 7, top-right x is slotLeft+10 and the icon ends at slotLeft+17.
        int x = module.iconPlace.index == 4 ? slotLeft + (16 - width) / 2
                : (module.iconPlace.index % 2 == 0 ? slotLeft - 1 : slotLeft + 17 - width);
        int y = module.iconPlace.index == 4 ? slotTop + (16 - height) / 2
                : (module.iconPlace.index < 2 ? slotTop - 1 : slotTop + 17 - height);

        // замок: чёрная подложка, затем дужка, корпус и скважина
        int shackle = height - height * 5 / 9;
        // For size 7: shackle = 7 - 35/9 = 4 rows, the body takes the other 3, and inset = 1.
        // inset is at least 1 so the shackle legs never sit on the body's outer edge.
        int inset = Math.max(1, width / 5);
        // Black backings are drawn first and 1px larger, so the coloured parts cover them and
        // leave an outline. Reordering would hide the lock.
        graphics.method_25294(x + inset - 1, y - 1, x + width - inset + 1, y + shackle, 0xE0000000);
        graphics.method_25294(x - 1, y + shackle - 1, x + width + 1, y + height + 1, 0xE0000000);
        graphics.method_25294(x + inset, y, x + width - inset, y + 1, color);
        graphics.method_25294(x + inset, y, x + inset + 1, y + shackle, color);
        graphics.method_25294(x + width - inset - 1, y, x + width - inset, y + shackle, color);
        graphics.method_25294(x, y + shackle, x + width, y + height, color);
        // The keyhole comes last so it lands on top of the body.
        graphics.method_25294(x + width / 2, y + shackle + 1, x + width / 2 + 1, y + height - 1, 0xFF000000);
    }

    /** Запрещён ли выброс из текущего слота хотбара. */
    public static boolean blocks() {
        SlotLock module = INSTANCE;
        class_310 client = class_310.method_1551();
        if (module == null || !module.isActive() || client.field_1724 == null) return false;
        int current = client.field_1724.method_31548().method_67532();
        // This range check guards the slots[] index against a selected slot outside the hotbar.
        if (current < 0 || current > 8 || !module.slots[current].value) return false;

        // тост не чаще раза в 1.2с, иначе выброс из стака заспамит экран
        long now = System.currentTimeMillis();
        // lastToast is shared with notice(), so both kinds of message fall into one 1.2 s window.
        if (module.notify.value && now - module.lastToast > 1200) {
            module.lastToast = now;
            Toasts.show("Слот " + (current + 1) + " защищён от выброса", Toasts.Kind.ERROR);
        }
        return true;
    }

    public static boolean locked(int index) {
        SlotLock module = INSTANCE;
        return module != null && module.isActive() && index >= 0 && index < 9 && module.slots[index].value;
    }

    /** Первый незапертый слот хотбара или -1, если заперты все. */
    public static int firstUnlockedHotbar() {
        // Returns -1 when all nine are locked, or never when the module is off, because locked()
        // is then false.
        for (int index = 0; index < 9; index++) {
            if (!locked(index)) return index;
        }
        return -1;
    }

    /** true, если клик по инвентарю надо отменить. */
    public static boolean blocksInventoryClick(int slotId, int button, class_1713 actionType) {
        SlotLock module = INSTANCE;
        class_310 client = class_310.method_1551();
        if (module == null || !module.isActive() || client.field_1724 == null) return false;

        // какой слот трогают и заперт ли он
        boolean targetLocked = false;
        // Negative ids, including -999, and ids past the slot list skip the lookup, leaving
        // targetLocked false.
        if (slotId >= 0 && slotId < client.field_1724.field_7512.field_7761.size()) {
            class_1735 target = client.field_1724.field_7512.method_7611(slotId);
            targetLocked = target.field_7871 == client.field_1724.method_31548() && locked(target.method_34266());
        }

        // бросок с курсора за пределы инвентаря - предметом из запертого
        // слота выкидывать нельзя ни в каком режиме
        if (slotId == -999 && module.carriedLocked
                && !client.field_1724.field_7512.method_34255().method_7960()) {
            module.notice("Этот предмет из защищённого слота, выбросить нельзя");
            return true;
        }
        // запоминаем, взят ли в пустой курсор предмет из запертого слота
        if (actionType == class_1713.field_7790 && slotId >= 0
                && client.field_1724.field_7512.method_34255().method_7960()) {
            // Set by this click kind with an empty cursor, and raised when a held item is swapped
            // with a locked stack. Otherwise the flag keeps its value until the next such pick-up.
            module.carriedLocked = targetLocked;
        } else if (actionType == class_1713.field_7790 && targetLocked
                && !client.field_1724.field_7512.method_7611(slotId).method_7677().method_7960()) {
            // обмен с курсора: предмет из запертого слота попадает на курсор
            module.carriedLocked = true;
        }

        // In this mode the function returns here, so the stricter checks below never run.
        if (module.allowMove.value) {
            // можно таскать свободно, кроме выброса запертого
            if (actionType == class_1713.field_7795 && targetLocked) {
                module.notice("Выброс из защищённого слота заблокирован");
                return true;
            }
            return false;
        }
        // обычное взятие и раскладывание перетаскиванием не трогаем
        if (actionType == class_1713.field_7790 || actionType == class_1713.field_7789) return false;
        // остальные действия с запертым слотом и обмен с запертым слотом хотбара запрещены
        boolean blocked = actionType == class_1713.field_7791 && button >= 0 && button < 9 && locked(button);
        if (slotId >= 0 && slotId < client.field_1724.field_7512.field_7761.size()) {
            class_1735 target = client.field_1724.field_7512.method_7611(slotId);
            if (target.field_7871 == client.field_1724.method_31548() && locked(target.method_34266())) {
                blocked = true;
            }
        }
        // One message covers every blocked kind, including the number-key swap.
        if (blocked) module.notice("Быстрое перемещение защищённого слота заблокировано");
        return blocked;
    }

    /** Тост о попытке, но не чаще раза в 1.2с: пачка кликов даст одну строку, а не сотню. */
    private void notice(String text) {
        long now = System.currentTimeMillis();
        if (notify.value && now - lastToast > 1200) {
            lastToast = now;
            Toasts.show(text, Toasts.Kind.ERROR);
        }
    }
}
