/*
 * Swaps the offhand item between two configured picks, each a sphere or a talisman, when a key is
 * pressed, without opening the inventory. A key press in tick calls swap, which checks which pick
 * is in the offhand and stores the other as wanted. After the delay slider has elapsed, tick finds
 * that pick in the 36 main slots and sends one click that exchanges it with the offhand. matches
 * identifies items by item type plus name stems. The preview methods supply settings-screen icons
 * from live stacks, a static cache or a texture atlas.
 */
package com.velratro.module;

import com.velratro.config.Draft;
import com.velratro.gui.Gfx;
import com.velratro.gui.Toasts;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1713;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

public final class ItemSwap extends Module {
    public static ItemSwap INSTANCE;
    /**
     * Display names; index order must match SPHERE_STEMS and TALISMAN_STEMS, since a Choice
     * variant indexes both.
     */
    public static final String[] SPHERES = {"Арес", "Афины", "Бестии", "Гидры", "Дракулы", "Икара", "Сатира", "Титана", "Хаоса", "Эрида"};
    public static final String[] TALISMANS = {"Вихря", "Демона", "Дьявола", "Карателя", "Крушителя", "Мрака", "Раздора", "Тирана", "Ярости", "Обычный тотем"};
    private static final String[] SPHERE_STEMS = {"арес", "афин", "бести", "гидр", "дракул", "икар", "сатир", "титан", "хаос", "эрид"};
    /**
     * Holds one stem fewer than TALISMANS; the last talisman entry has no stem and matches handles
     * it before indexing here.
     */
    private static final String[] TALISMAN_STEMS = {"вихр", "демон", "дьявол", "карател", "крушител", "мрак", "раздор", "тиран", "ярост"};

    public final Setting.Mode first = new Setting.Mode("first", "Первый тип", 0, "Талисман", "Сфера");
    public final Setting.Mode firstSphere = new Setting.Mode("firstSphere", "Первая сфера", 0, SPHERES);
    public final Setting.Mode firstTalisman = new Setting.Mode("firstTalisman", "Первый талисман", 0, TALISMANS);
    public final Setting.Mode second = new Setting.Mode("second", "Второй тип", 1, "Талисман", "Сфера");
    public final Setting.Mode secondSphere = new Setting.Mode("secondSphere", "Вторая сфера", 0, SPHERES);
    public final Setting.Mode secondTalisman = new Setting.Mode("secondTalisman", "Второй талисман", 0, TALISMANS);
    public final Setting.Key swapKey = new Setting.Combo("swapKey", "Клавиша смены предмета", 86);
    public final Setting.Slider delay = new Setting.Slider("delay", "Пауза перед обменом, мс", 1.0, 1000.0, 1.0, 150.0);

    /**
     * Key state from the previous tick, so only a press edge triggers swap.
     */
    private boolean wasDown;
    /**
     * Pick to bring into the offhand; non-null means a swap is pending, and pausingMovement
     * reports that.
     */
    private Choice wanted;
    /**
     * Pick that must still be in the offhand when the delayed click fires.
     */
    private Choice expected;
    private long startedAt;
    /**
     * Time of the last sent click, used for the 250 ms cooldown in swap.
     */
    private long lastSwap;
    /**
     * Copies of stacks seen earlier, keyed by pick, so previews still show real items after they
     * leave the inventory.
     */
    private static final Map<Choice, class_1799> ICON_CACHE = new HashMap<>();

    public ItemSwap() {
        super("itemswap", "Item swap", "Меняет выбранные сферу и талисман в обе стороны без открытия окна", "swap");
        INSTANCE = this;
        keybind.key = -1;
        settings.add(first);
        settings.add(firstSphere.showIf(() -> Draft.mode(first) == 1));
        settings.add(firstTalisman.showIf(() -> Draft.mode(first) == 0));
        settings.add(second);
        settings.add(secondSphere.showIf(() -> Draft.mode(second) == 1));
        settings.add(secondTalisman.showIf(() -> Draft.mode(second) == 0));
        settings.add(swapKey);
        settings.add(delay);
        finishSettings();
    }

    @Override
    public void tick() {
        class_310 client = class_310.method_1551();
        // Either the dedicated swap key or the module keybind counts; the keybind starts unset at
        // -1.
        boolean down = client.method_22683() != null && (KeyInput.isDown(client.method_22683(), swapKey.key) || KeyInput.isDown(client.method_22683(), keybind.key));
        // Refreshes the icon cache from the offhand and all 36 slots only on ticks whose counter
        // is a multiple of 20, which limits the cost of name matching.
        if (client.field_1724 != null && client.field_1724.field_6012 % 20 == 0) {
            cacheIcon(client.field_1724.method_6079());
            for (int i = 0; i < 36; i++) cacheIcon(client.field_1724.method_31548().method_5438(i));
        }
        if (wanted != null) {
            // A pending swap is dropped when the module is off, a screen is open or another
            // container is active, because the slot numbers below assume the player's own
            // inventory.
            if (!enabled || client.field_1724 == null || client.field_1761 == null || client.field_1755 != null || client.field_1724.field_7512 != client.field_1724.field_7498) {
                expected = null;
                wanted = null;
            } else {
                // The delay is in milliseconds; 150 becomes 150_000_000 ns.
                if (System.nanoTime() - startedAt >= (long) (delay.value * 1_000_000)) {
                    int slot = find(client, wanted);
                    // Rechecks everything after the wait, since the inventory or cursor may have
                    // changed; the pending state is cleared whether or not the click is sent.
                    if (slot >= 0 && matches(client.field_1724.method_6079(), expected) && client.field_1724.field_7498.method_34255().method_7960()) {
                        // hotbar slots 0-8 sit at 36-44 in the player screen; button 40 swaps with the offhand
                        int target = slot < 9 ? 36 + slot : slot;
                        client.field_1761.method_2906(client.field_1724.field_7498.field_7763, target, 40, class_1713.field_7791, client.field_1724);
                        lastSwap = System.nanoTime();
                    }
                    expected = null;
                    wanted = null;
                }
            }
        }
        // Runs after the pending-swap block, so a swap that finished this tick does not block a
        // new press; one that is still pending makes swap return early.
        if (down && !wasDown && client.field_1755 == null && enabled) swap(client);
        wasDown = down;
    }

    @Override public void onKey(boolean down, boolean once) {}

    private void swap(class_310 client) {
        // Ignores presses while a swap is pending or within 250 ms of the last click.
        if (client.field_1724 == null || client.field_1761 == null || wanted != null || System.nanoTime() - lastSwap < 250_000_000L) return;
        Choice firstChoice = new Choice(first.index, first.index == 1 ? firstSphere.index : firstTalisman.index);
        Choice secondChoice = new Choice(second.index, second.index == 1 ? secondSphere.index : secondTalisman.index);
        // Identical picks would swap an item with itself, so the press is refused with an error
        // toast.
        if (firstChoice.equals(secondChoice)) {
            Toasts.show("Выберите разные предметы", Toasts.Kind.ERROR);
            return;
        }
        class_1799 held = client.field_1724.method_6079();
        // The pick already in the offhand decides the direction, so one key swaps both ways.
        if (matches(held, firstChoice)) {
            expected = firstChoice;
            wanted = secondChoice;
        } else if (matches(held, secondChoice)) {
            expected = secondChoice;
            wanted = firstChoice;
        } else {
            Toasts.show("Во второй руке нет выбранной сферы или талисмана", Toasts.Kind.INFO);
            return;
        }
        // Bails out before the delay starts if the target is absent, clearing the state set just
        // above.
        if (find(client, wanted) < 0) {
            Toasts.show("Нужного предмета нет в инвентаре", Toasts.Kind.INFO);
            expected = null;
            wanted = null;
            return;
        }
        startedAt = System.nanoTime();
    }

    public static boolean pausingMovement() {
        return INSTANCE != null && INSTANCE.enabled && INSTANCE.wanted != null;
    }

    /**
     * Lowercases the name and folds ё to е, so stems match either spelling.
     */
    private static boolean matches(class_1799 stack, Choice choice) {
        if (stack.method_7960() || choice == null) return false;
        if (!stack.method_31574(choice.kind == 1 ? class_1802.field_8575 : class_1802.field_8288)) return false;
        String name = stack.method_7964().getString().toLowerCase(Locale.ROOT).replace('ё', 'е');
        // the last talisman entry is a plain totem, i.e. any totem not named as a talisman
        if (choice.kind == 0 && choice.variant == TALISMANS.length - 1) return !name.contains("талисман");
        String[] stems = choice.kind == 1 ? SPHERE_STEMS : TALISMAN_STEMS;
        // Needs both the category word and the stem, so a sphere name never matches a talisman
        // pick.
        return name.contains(choice.kind == 1 ? "сфер" : "талисман") && name.contains(stems[choice.variant]);
    }

    /**
     * Returns the first matching slot among 0-35, or -1 when none match.
     */
    private static int find(class_310 client, Choice choice) {
        for (int i = 0; i < 36; i++) if (matches(client.field_1724.method_31548().method_5438(i), choice)) return i;
        return -1;
    }

    private static void cacheIcon(class_1799 stack) {
        if (stack.method_7960()) return;
        // Stores a copy under the first matching pick only; spheres are tried before talismans.
        for (int i = 0; i < SPHERES.length; i++) if (matches(stack, new Choice(1, i))) { ICON_CACHE.put(new Choice(1, i), stack.method_7972()); return; }
        for (int i = 0; i < TALISMANS.length; i++) if (matches(stack, new Choice(0, i))) { ICON_CACHE.put(new Choice(0, i), stack.method_7972()); return; }
    }

    /**
     * Prefers the live offhand stack, then an inventory slot, then the cache; the plain totem
     * falls back to a fresh totem-type stack.
     */
    public static class_1799 preview(int kind, int variant) {
        class_310 client = class_310.method_1551();
        Choice choice = new Choice(kind, variant);
        if (client.field_1724 != null) {
            class_1799 held = client.field_1724.method_6079();
            if (matches(held, choice)) return held;
            int slot = find(client, choice);
            if (slot >= 0) return client.field_1724.method_31548().method_5438(slot);
        }
        class_1799 cached = ICON_CACHE.get(choice);
        if (cached != null) return cached;
        return kind == 0 && variant == TALISMANS.length - 1 ? new class_1799(class_1802.field_8288) : class_1799.field_8037;
    }

    public class_1799 previewFor(Setting.Mode mode, int i) {
        // For the two type modes, i itself is the kind: 0 for talisman, 1 for sphere.
        int kind = mode == firstSphere || mode == secondSphere ? 1 : mode == firstTalisman || mode == secondTalisman ? 0 : i;
        // For type modes the variant is the currently drafted pick in that type's list; for list
        // modes it is i.
        int variant = mode == firstSphere || mode == firstTalisman || mode == secondSphere || mode == secondTalisman ? i : kind == 1 ? Draft.mode(mode == first ? firstSphere : secondSphere) : Draft.mode(mode == first ? firstTalisman : secondTalisman);
        return preview(kind, variant);
    }

    public static boolean drawCatalogIcon(class_332 graphics, int kind, int variant, float x, float y, float size) {
        // The atlases have 10 cells, so kinds other than 0 or 1 and variants outside 0-9 draw
        // nothing and return false.
        if (kind < 0 || kind > 1 || variant < 0 || variant >= 10) return false;
        class_2960 texture = class_2960.method_60655("velratro", kind == 1 ? "textures/img/icons/spheres.png" : "textures/img/icons/talismans.png");
        // the atlas is a 5x2 grid of icons
        int column = variant % 5, row = variant / 5;
        // Variant 7 gives column 2 and row 1, so the source origin is round(793.2)=793 and
        // round(396.5)=397 in the 1983x793 texture.
        Gfx.textureRegion(graphics, texture, 1983, 793, Math.round(column * 1983f / 5), Math.round(row * 793f / 2), 396, x, y, size);
        return true;
    }

    public int previewKind(Setting.Mode mode, int i) {
        return mode == firstSphere || mode == secondSphere ? 1 : mode == firstTalisman || mode == secondTalisman ? 0 : i;
    }

    public int previewVariant(Setting.Mode mode, int i) {
        int kind = previewKind(mode, i);
        return mode == firstSphere || mode == firstTalisman || mode == secondSphere || mode == secondTalisman ? i : kind == 1 ? Draft.mode(mode == first ? firstSphere : secondSphere) : Draft.mode(mode == first ? firstTalisman : secondTalisman);
    }

    public boolean drawPreviewIcon(class_332 graphics, Setting.Mode mode, int i, float x, float y, float size) {
        int kind = previewKind(mode, i), variant = previewVariant(mode, i);
        class_1799 icon = preview(kind, variant);
        if (!icon.method_7960()) {
            graphics.method_51448().pushMatrix();
            graphics.method_51448().translate(Gfx.guiX(x), Gfx.guiY(y));
            // Item rendering is 16 units wide, so dividing the target size by 16 fits the icon to
            // it.
            graphics.method_51448().scale(Gfx.scale() * size / 16f, Gfx.scale() * size / 16f);
            graphics.method_51427(icon, 0, 0);
            graphics.method_51448().popMatrix();
            return true;
        }
        // Reached when no item stack is available, so the atlas picture stands in.
        return drawCatalogIcon(graphics, kind, variant, x, y, size);
    }

    /**
     * kind 1 is a sphere, 0 a talisman; record equality lets it key ICON_CACHE and compare the two
     * picks.
     */
    private record Choice(int kind, int variant) {}
}
