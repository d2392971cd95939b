/*
 * Shows a scrollable, four-page catalogue of sample widgets. Each page method fills `specs` with
 * caption text, a sample height, widgets placed relative to the sample, and an optional draw
 * callback. `init` builds the current page and calls `place`, which turns `scroll` into widget
 * positions and visibility. `extractRenderState` walks the same specs with the same height formula
 * to draw captions and callbacks inside a scissored list area, then draws the page widgets itself.
 * Mouse and key handlers give the shared popup the first chance at every event.
 */
package com.telrario.common.ui.vanilla;

import com.mojang.blaze3d.platform.InputConstants;
import com.telrario.common.ui.BlockIcons;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxScreen;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.VanillaCalls;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Showcase of {@link Vanilla}'s components: each sample is captioned with
 * the sprites it uses and a short note on its use, grouped into four
 * scrollable pages.
 */
public final class KitScreen extends GfxScreen {
    /**
     * One sample: `h` is the height of the sample area below the caption, and a null `draw` means
     * nothing extra is painted there.
     */
    private record Spec(String sprites, Component use, int h, List<Placed> widgets, Drawer draw) {}
    /**
     * Offsets are measured from the column's left edge `cx` and from the top of the sample area
     * just below the caption.
     */
    private record Placed(AbstractWidget w, int dx, int dy) {}

    /**
     * Called each frame with the column's left x, the sample area's top y, the column width and
     * the mouse position; the mouse is -1,-1 while the popup is open.
     */
    @FunctionalInterface
    private interface Drawer {
        void draw(Gfx ctx, int x, int y, int w, int mx, int my);
    }

    private static final int TABS_Y = 2;
    /**
     * Top of the scrolling list area; the page tabs sit above it.
     */
    private static final int HEADER = 28;
    /**
     * Pixels kept below the list area for the Done button and the scale readout.
     */
    private static final int FOOTER = 33;
    /**
     * Vertical space added after every sample, both in `place` and in rendering.
     */
    private static final int GAP = 14;
    private static final int CAPTION = 0xFFFFFF55;

    /**
     * Static, so the chosen page is shared by every instance and is kept when the screen is opened
     * again.
     */
    private static int page;

    private final Screen parent;
    private final PopupList popup = new PopupList();
    private final List<Spec> specs = new ArrayList<>();
    private final List<AbstractWidget> pageWidgets = new ArrayList<>();
    /**
     * Pixels the list is scrolled down, kept within 0..`maxScroll()` by `init` and
     * `mouseScrolled`.
     */
    private int scroll;
    /**
     * Full content height, set only by `place`; `maxScroll` depends on it.
     */
    private int contentH;
    private int cx;
    private int cw;

    // demo state, one per group
    private int speed = 1;
    /**
     * Index into the four dropdown items; the radio group shares it but shows only the first
     * three, so value 3 selects no radio.
     */
    private int marks;
    private int colour;
    private int sideTab;
    private int topTab;
    private int nameTab;
    private int preset = 1;
    private boolean easyPlace = true;
    private boolean ghost = true;
    /**
     * One flag per container option of the item picker, toggled by index.
     */
    private final boolean[] labelled = {true, false, true};
    /**
     * Index 0 is also driven by the outlines checkbox on the inventory page.
     */
    private final boolean[] tools = {true, false, true};
    private double opacity = 70;
    private InputConstants.Key key = defaultKey();
    /**
     * Mutable copy, because the list sample adds and removes ids at runtime.
     */
    private final List<String> skip = new ArrayList<>(List.of(
            "minecraft:scaffolding", "minecraft:torch", "minecraft:ladder",
            "minecraft:glass", "minecraft:sand", "minecraft:gravel",
            "minecraft:oak_leaves"));
    /**
     * Null until the danger button's action runs; only then is the notice line drawn.
     */
    private Component notice;

    private KitScreen(Screen parent) {
        super(t("title"));
        this.parent = parent;
    }

    public static void open(Screen parent) {
        Screens.open(new KitScreen(parent));
    }

    /** Switches to a sample page, clamped to the four pages. */
    public void showPage(int pageIndex) {
        // Out-of-range indices clamp to the ends, e.g. 7 becomes 3 and -1 becomes 0. Scroll goes
        // back to the top and `rebuildWidgets` clears the widgets and runs `init` again for the
        // new page.
        page = Math.max(0, Math.min(3, pageIndex));
        scroll = 0;
        rebuildWidgets();
    }

    /**
     * Every key gets the same prefix, e.g. "title" becomes "telrario_common.kit.title".
     */
    private static Component t(String key, Object... args) {
        return Component.translatable("telrario_common.kit." + key, args);
    }

    /**
     * Looked up fresh on each call and compared with `equals`, which is how the reset button tells
     * whether the key has changed.
     */
    private static InputConstants.Key defaultKey() {
        return InputConstants.getKey("key.keyboard.b");
    }

    @Override
    protected void init() {
        // A popup left open by the previous layout, e.g. before a resize, would still point at
        // widgets from the last build.
        popup.close();
        // The column is at most 360 px wide and keeps 12 px on each side in narrow windows: width
        // 300 gives cw 276 and cx 12, and width 800 gives cw 360 and cx 220.
        cw = Math.min(360, width - 24);
        cx = (width - cw) / 2;

        List<Tabs.Tab> pages = List.of(
                new Tabs.Tab(t("page.buttons")),
                new Tabs.Tab(t("page.inputs")),
                new Tabs.Tab(t("page.frames")),
                new Tabs.Tab(t("page.inventory")));
        // The page tabs read the static `page` and switch pages through `showPage`.
        addRenderableWidget(new Tabs(Tabs.Style.TEXT, 0, TABS_Y, width, pages, () -> page, this::showPage));
        addRenderableWidget(Button.builder(Component.translatable("gui.done"), b -> onClose())
                .bounds(width / 2 - 75, height - FOOTER + 6, 150, 20)
                .build());

        // `buildPage` has to fill `specs` before `place` can measure them, and `maxScroll` is only
        // valid once `place` has set `contentH`. After a resize that makes the content shorter,
        // scroll is clamped and the widgets are placed again.
        buildPage();
        place();
        if (scroll > maxScroll()) {
            scroll = maxScroll();
            place();
        }
    }

    /**
     * `init` runs again on every rebuild, so both lists are emptied first. Page widgets are
     * registered with `addWidget` rather than `addRenderableWidget`: they still receive input, but
     * rendering them is left to `extractRenderState`, which does it inside the scissor.
     */
    private void buildPage() {
        specs.clear();
        pageWidgets.clear();
        switch (page) {
            case 0 -> buttons();
            case 1 -> inputs();
            case 2 -> frames();
            // Covers page 3; `showPage` never sets anything above 3.
            default -> inventory();
        }
        for (Spec s : specs) {
            for (Placed p : s.widgets()) {
                pageWidgets.add(p.w());
                addWidget(p.w());
            }
        }
    }

    private int areaTop() {
        return HEADER;
    }

    private int areaBottom() {
        return height - FOOTER;
    }

    /**
     * 12 px for the sprite line, 10 px per wrapped line of the note, and 4 px of padding. A note
     * that wraps to two lines gives 12 + 20 + 4 = 36.
     */
    private int captionH(Spec s) {
        return 12 + Text.wrap(font, s.use().getString(), cw).size() * 10 + 4;
    }

    /**
     * The first sample starts 8 px below the list top, shifted up by `scroll`, and `total` starts
     * at 8 so that padding is counted. Each sample advances by caption + h + GAP; a one-line
     * caption (26) with h 20 advances 60. A widget is visible when any part of it overlaps the
     * list area.
     */
    private void place() {
        int y = areaTop() + 8 - scroll;
        int total = 8;
        for (Spec s : specs) {
            int top = y + captionH(s);
            for (Placed p : s.widgets()) {
                p.w().setX(cx + p.dx());
                p.w().setY(top + p.dy());
                VanillaCalls.setVisible(p.w(),
                        p.w().getY() + p.w().getHeight() > areaTop() && p.w().getY() < areaBottom());
            }
            int h = captionH(s) + s.h() + GAP;
            y += h;
            total += h;
        }
        contentH = total;
    }

    /** Shows the widget only when {@code on} is set and it lies inside the list area. */
    private void showIf(AbstractWidget w, boolean on) {
        // Draw callbacks call this every frame, overriding the visibility that `place` set, so
        // that one sample can swap between groups of controls.
        VanillaCalls.setVisible(w, on && w.getY() + w.getHeight() > areaTop() && w.getY() < areaBottom());
    }

    private int maxScroll() {
        // Content of 500 px in a 200 px area allows 300 px of scroll; content that fits allows 0.
        return Math.max(0, contentH - (areaBottom() - areaTop()));
    }

    private void spec(String sprites, String use, int h, Drawer draw, Placed... widgets) {
        specs.add(new Spec(sprites, t("use." + use), h, List.of(widgets), draw));
    }

    private static Placed at(AbstractWidget w, int dx, int dy) {
        return new Placed(w, dx, dy);
    }

    // ---------------------------------------------------- 1 buttons

    private void buttons() {
        // Two equal buttons with a 4 px gap between them.
        int half = (cw - 4) / 2;
        Button off = Button.builder(t("sample.off"), b -> {}).bounds(0, 0, half, 20).build();
        // Shown inactive so the disabled sprite can be seen.
        off.active = false;
        spec("widget/button \u00b7 button_highlighted \u00b7 button_disabled", "button", 20, null,
                at(Button.builder(t("sample.button"), b -> {}).bounds(0, 0, half, 20).build(), 0, 0),
                at(off, half + 4, 0));

        // The button flips the flag and then relabels itself from it, so its text always matches
        // `easyPlace`.
        Button toggle = Button.builder(toggleLabel(), b -> {
            easyPlace = !easyPlace;
            b.setMessage(toggleLabel());
        }).bounds(0, 0, cw, 20).build();
        spec("widget/button", "toggle", 20, null, at(toggle, 0, 0));

        // The third button takes whatever width is left, so the row fills cw exactly. With cw 360,
        // third is 117, the last is 360 - 242 = 118, and x offsets are 0, 121 and 242.
        int third = (cw - 8) / 3;
        String[] speeds = {"careful", "normal", "fast"};
        Placed[] row = new Placed[3];
        for (int i = 0; i < 3; i++) {
            // A per-iteration copy, because the lambdas need an effectively final index.
            int n = i;
            row[i] = at(KitButton.choice(0, 0, i == 2 ? cw - 2 * (third + 4) : third, 20,
                    t("sample." + speeds[i]), () -> speed == n, () -> speed = n), i * (third + 4), 0);
        }
        spec("widget/button + button_disabled", "choice", 20, null, row);

        List<PopupList.Item> items = new ArrayList<>();
        for (String m : new String[]{"outline", "filled", "corners", "off"}) {
            items.add(new PopupList.Item(t("sample.marks." + m), t("sample.marks." + m + ".hint")));
        }
        spec("widget/button + popup/background", "dropdown", 20, null,
                at(new DropdownButton(0, 0, cw, 20, popup, items, () -> marks, i -> marks = i), 0, 0));

        // Leaves 20 + 4 px on the right for the reset button; a null key from the button is stored
        // as UNKNOWN.
        KeyButton key = new KeyButton(0, 0, cw - 20 - 4, 20,
                () -> this.key.getDisplayName(), k -> this.key = k == null ? InputConstants.UNKNOWN : k);
        spec("widget/button (Key Binds)", "key", 20, null,
                at(key, 0, 0),
                at(new ResetButton(0, 0, () -> !this.key.equals(defaultKey()),
                        () -> this.key = defaultKey()), cw - 20, 0));

        // Height 32 leaves room below the 20 px button for the notice line at y + 24.
        spec("widget/button, armed", "danger", 32, (ctx, x, y, w, mx, my) -> {
            if (notice != null) {
                ctx.text(font, notice, x, y + 24, 0xFFA0A0A0, true);
            }
        }, at(KitButton.danger(0, 0, cw, 20, t("sample.unload"), t("sample.unload.confirm"),
                () -> notice = t("sample.unloaded")), 0, 0));

        // Same remainder rule as the choice row, with 40 px tall buttons that also carry an item
        // icon.
        int pw = (cw - 8) / 3;
        String[] presets = {"clear", "solid", "outline"};
        ItemStack[] icons = {
                BlockIcons.itemStack("minecraft:glass"),
                BlockIcons.itemStack("minecraft:white_stained_glass"),
                BlockIcons.itemStack("minecraft:scaffolding")};
        Placed[] tall = new Placed[3];
        for (int i = 0; i < 3; i++) {
            int n = i;
            tall[i] = at(KitButton.preset(0, 0, i == 2 ? cw - 2 * (pw + 4) : pw, 40,
                    t("sample.preset." + presets[i]), icons[i], () -> preset == n,
                    () -> preset = n), i * (pw + 4), 0);
        }
        spec("widget/button (tall) + item", "preset", 40, null, tall);
    }

    private Component toggleLabel() {
        // Uses the game's "label: value" format, with the on/off text chosen from `easyPlace`.
        return Component.translatable("options.generic_value",
                t("sample.easy_place"),
                Component.translatable(easyPlace ? "options.on" : "options.off"));
    }

    // ---------------------------------------------------- 2 inputs

    private void inputs() {
        EditBox search = new EditBox(font, 0, 0, cw, 20, t("sample.search"));
        search.setHint(t("sample.search"));
        spec("widget/text_field \u00b7 text_field_highlighted", "field", 20, null, at(search, 0, 0));

        // the reset refers to the slider before it exists, so it goes through a holder
        KitSlider[] slider = new KitSlider[1];
        // Resetting writes both the field and the slider, since the slider keeps its own value.
        ResetButton reset = new ResetButton(0, 0, () -> opacity != 70, () -> {
            opacity = 70;
            slider[0].setNumber(opacity);
        });
        slider[0] = new KitSlider(0, 0, cw - 20 - 4, 20, 10, 100, 5, opacity,
                v -> Component.translatable("options.generic_value",
                        t("sample.opacity"), String.format(Locale.ROOT, "%d%%", (int) v)),
                v -> opacity = v);
        // The callback copies `opacity` into the slider every frame, because other sliders on this
        // page also write `opacity`.
        spec("widget/slider \u00b7 slider_handle", "slider", 20, (ctx, x, y, w, mx, my) -> slider[0].setNumber(opacity),
                at(slider[0], 0, 0), at(reset, cw - 20, 0));

        String[] names = {"shovel", "hoe", "axe"};
        Placed[] boxes = new Placed[3];
        int bx = 0;
        for (int i = 0; i < 3; i++) {
            int n = i;
            KitCheckbox c = new KitCheckbox(0, 0, t("sample." + names[i]), () -> tools[n], v -> tools[n] = v);
            boxes[i] = at(c, bx, 0);
            // Checkboxes run left to right, each starting 12 px after the previous one's width.
            bx += c.getWidth() + 12;
        }
        spec("widget/checkbox \u00b7 checkbox_selected", "checkbox", 17, null, boxes);

        String[] marksShown = {"outline", "filled", "corners"};
        Placed[] radios = new Placed[3];
        for (int i = 0; i < 3; i++) {
            int n = i;
            // Radios are stacked 21 px apart, at 0, 21 and 42, which the 59 px sample height has
            // to contain.
            radios[i] = at(new KitRadio(0, 0, t("sample.marks." + marksShown[i]), () -> marks == n, () -> marks = n), 0, i * 21);
        }
        spec("telrario_common:vanilla/radio \u00b7 radio_selected", "radio", 59, null, radios);

        KitSwitch a = new KitSwitch(0, 0, t("sample.show_ghost"), () -> ghost, v -> ghost = v);
        // The second switch starts 16 px after the first one's width.
        spec("widget/slider \u00b7 slider_handle", "switch", 17, null, at(a, 0, 0),
                at(new KitSwitch(0, 0, t("sample.easy_place"), () -> easyPlace, v -> easyPlace = v), a.getWidth() + 16, 0));

        // label on the left, control and reset on the right; the slider follows opacity each frame
        int controlW = 150;
        // Control and reset are right-aligned: with cw 360, controlX is 360 - 24 - 150 = 186.
        int controlX = cw - 20 - 4 - controlW;
        KitSlider[] lineSlider = new KitSlider[1];
        lineSlider[0] = new KitSlider(0, 0, controlW, 20, 10, 100, 5, opacity,
                v -> Component.literal(String.format(Locale.ROOT, "%d%%", (int) v)),
                v -> opacity = v);
        // Two rows 24 px apart. Labels are drawn on the left at +6 px to line up with the
        // controls, and the slider is resynced each frame like the one above.
        spec("widget/button + telrario_common:icon/undo_button", "reset", 44, (ctx, x, y, w, mx, my) -> {
            lineSlider[0].setNumber(opacity);
            ctx.text(font, t("sample.opacity"), x, y + 6, 0xFFFFFFFF, true);
            ctx.text(font, t("sample.easy_place"), x, y + 24 + 6, 0xFFFFFFFF, true);
        }, at(lineSlider[0], controlX, 0),
                at(new ResetButton(0, 0, () -> opacity != 70, () -> opacity = 70), cw - 20, 0),
                at(new KitSwitch(0, 0, Component.empty(), () -> easyPlace, v -> easyPlace = v), controlX, 25),
                at(new ResetButton(0, 0, () -> !easyPlace, () -> easyPlace = true), cw - 20, 24));

        List<ItemPicker.Option> containers = List.of(
                new ItemPicker.Option(BlockIcons.itemStack("minecraft:chest"), t("sample.chests")),
                new ItemPicker.Option(BlockIcons.itemStack("minecraft:barrel"), t("sample.barrels")),
                new ItemPicker.Option(BlockIcons.itemStack("minecraft:purple_shulker_box"), t("sample.shulker_boxes")));
        spec("container/slot \u00b7 hud/hotbar_selection", "item_picker", 20, null,
                at(new ItemPicker(0, 0, t("sample.labels_on"), containers,
                        i -> labelled[i], i -> labelled[i] = !labelled[i]), 3, 3));

        spec("container/slot + items", "badge", 18, (ctx, x, y, w, mx, my) -> {
            // Each pair is a shulker box id and a badge item id; the last pair has no badge and
            // gets an empty stack.
            String[][] shulkers = {
                    {"minecraft:purple_shulker_box", "minecraft:diamond"},
                    {"minecraft:light_blue_shulker_box", "minecraft:wheat"},
                    {"minecraft:shulker_box", "minecraft:cobblestone"},
                    {"minecraft:shulker_box", null}};
            for (int k = 0; k < shulkers.length; k++) {
                int sx = x + k * 18;
                Vanilla.slot(ctx, sx, y);
                ItemStack badge = shulkers[k][1] == null ? ItemStack.EMPTY : BlockIcons.itemStack(shulkers[k][1]);
                Vanilla.itemWithBadge(ctx, BlockIcons.itemStack(shulkers[k][0]), badge, sx + 1, y + 1);
            }
        });

        List<ColourHotbar.Swatch> swatches = List.of(
                new ColourHotbar.Swatch(0x6AFF, t("sample.colour.blue")),
                new ColourHotbar.Swatch(0x7FD17F, t("sample.colour.green")),
                new ColourHotbar.Swatch(0xE6C07F, t("sample.colour.gold")),
                new ColourHotbar.Swatch(0xC79BE6, t("sample.colour.purple")),
                new ColourHotbar.Swatch(0xE67F7F, t("sample.colour.red")),
                new ColourHotbar.Swatch(0xFFFFFF, t("sample.colour.white")));
        // Swatch colours are 0xRRGGBB values, and the hotbar stores the chosen index in `colour`.
        spec("hud/hotbar \u00b7 hotbar_selection", "colour", 22, null,
                at(new ColourHotbar(0, 0, t("sample.colour"), swatches, () -> colour, i -> colour = i), 1, 0));

        EditBox add = new EditBox(font, 0, 0, cw - 54, 20, t("sample.add.hint"));
        add.setHint(t("sample.add.hint"));
        Button addButton = Button.builder(t("sample.add"), b -> {
            // Input is trimmed and lower-cased, blank input is ignored, ids without a namespace
            // get "minecraft:", and duplicates are not added: " Stone " becomes "minecraft:stone".
            // The field is cleared afterwards.
            String id = add.getValue().trim().toLowerCase(Locale.ROOT);
            if (id.isEmpty()) {
                return;
            }
            if (!id.contains(":")) {
                id = "minecraft:" + id;
            }
            if (!skip.contains(id)) {
                skip.add(id);
            }
            add.setValue("");
        }).bounds(0, 0, 50, 20).build();
        int listH = 80;
        // The height adds 24 px to the list for the text field and Add button row placed 4 px
        // below it.
        spec("container/slot \u00b7 widget/cross_button \u00b7 widget/scroller", "list", listH + 24, null,
                at(new SlotList(0, 0, cw, listH, t("sample.list"), this::skipEntries, i -> skip.remove(i)), 0, 0),
                at(add, 0, listH + 4),
                at(addButton, cw - 50, listH + 4));
    }

    /**
     * Rebuilt on every call, so entries follow `skip` directly. When `itemStack` returns an empty
     * stack, the raw id is shown as the label.
     */
    private List<SlotList.Entry> skipEntries() {
        List<SlotList.Entry> out = new ArrayList<>();
        for (String id : skip) {
            ItemStack stack = BlockIcons.itemStack(id);
            out.add(new SlotList.Entry(stack,
                    Component.literal(stack.isEmpty() ? id : stack.getHoverName().getString())));
        }
        return out;
    }

    // ---------------------------------------------------- 3 frames

    private void frames() {
        // `sideTab` is shared with the inventory page's four side tabs, so it is taken modulo 3
        // here to stay in range.
        spec("widget/tab \u00b7 tab_selected \u00b7 tab_highlighted", "tabs", 24, null,
                at(new Tabs(Tabs.Style.TEXT, 0, 0, cw, List.of(
                        new Tabs.Tab(t("sample.tab.look"), ItemStack.EMPTY, () -> true),
                        new Tabs.Tab(t("sample.tab.building")),
                        new Tabs.Tab(t("sample.tab.printer"))), () -> sideTab % 3, i -> sideTab = i), 0, 0));

        spec("tooltip/background \u00b7 tooltip/frame", "tooltip", 30, (ctx, x, y, w, mx, my) -> {
            Component a = t("sample.tab.look");
            Component b = t("sample.changed", 2);
            // The box is as wide as the wider of the two lines.
            int tw = Math.max(font.width(a), font.width(b));
            Vanilla.tooltipBox(ctx, x + 4, y + 4, tw, 21);
            ctx.text(font, a, x + 4, y + 4, 0xFFFFFFFF, true);
            ctx.text(font, b, x + 4, y + 4 + 12, 0xFFA0A0A0, true);
        });

        spec("popup/background", "popup", 46, (ctx, x, y, w, mx, my) -> {
            // A static picture of a popup capped at 200 px wide, with a tinted hover row and a
            // tick before the selected entry; it takes no input.
            int pw = Math.min(w, 200);
            Vanilla.popup(ctx, x, y, pw, 46);
            ctx.fill(x + 5, y + 5, x + pw - 5, y + 23, 0x30FFFFFF); // hovered row tint
            ctx.text(font, "\u2714 " + t("sample.marks.outline").getString(), x + 9, y + 8, 0xFFFFFF55, true);
            ctx.text(font, t("sample.marks.filled"), x + 9 + font.width("\u2714 "), y + 9 + 18, 0xFFFFFFFF, true);
        });

        spec("header_separator \u00b7 menu_list_background \u00b7 footer_separator", "list_frame", 60, (ctx, x, y, w, mx, my) -> {
            Vanilla.listFrame(ctx, x, y + 2, w, 56);
            ctx.text(font, t("sample.list_row"), x + 8, y + 10, 0xFFFFFFFF, true);
            ctx.text(font, t("sample.list_row"), x + 8, y + 10 + 22, 0xFFFFFFFF, true);
        });

        spec("container/slot \u00b7 telrario_common:vanilla/changed", "slot", 18, (ctx, x, y, w, mx, my) -> {
            String[] ids = {"minecraft:stone", "minecraft:oak_planks", "minecraft:glass", "minecraft:torch"};
            for (int i = 0; i < ids.length; i++) {
                int sx = x + i * 18;
                Vanilla.slot(ctx, sx, y);
                ctx.fakeItem(BlockIcons.itemStack(ids[i]), sx + 1, y + 1);
                // Uses the callback's mouse position, so no slot lights up while the real popup is
                // open.
                if (Draw.over(mx, my, sx, y, 18, 18)) {
                    Vanilla.slotHighlight(ctx, sx, y);
                }
            }
            // The changed marker sits 12 px to the right of the fourth slot.
            Vanilla.changed(ctx, x + 18 * 4 + 12, y + 6);
        });
    }

    // ---------------------------------------------------- 4 inventory

    private void inventory() {
        // The panel is 32 px narrower than the column, leaving that strip on the left for the side
        // tabs (`px = x + 32`).
        int panelW = cw - 32;
        int panelH = 116;
        List<Tabs.Tab> side = List.of(
                new Tabs.Tab(t("sample.tab.essentials"), BlockIcons.itemStack("minecraft:crafting_table"), () -> false),
                new Tabs.Tab(t("sample.tab.look"), BlockIcons.itemStack("minecraft:glass"), () -> true),
                new Tabs.Tab(t("sample.tab.building"), BlockIcons.itemStack("minecraft:bricks"), () -> false),
                new Tabs.Tab(t("sample.tab.printer"), BlockIcons.itemStack("minecraft:dispenser"), () -> false));

        // controls on the panel, laid out on it
        KitCheckbox outlines = new KitCheckbox(0, 0, t("sample.outlines"), () -> tools[0], v -> tools[0] = v).onPanel();
        KitSlider slider = new KitSlider(0, 0, panelW - 16, 20, 10, 100, 5, opacity,
                v -> Component.translatable("options.generic_value",
                        t("sample.opacity"), String.format(Locale.ROOT, "%d%%", (int) v)),
                v -> opacity = v);

        // Taken modulo the four tabs because the frames page can store other indices in the shared
        // `sideTab`.
        Tabs sideTabs = new Tabs(Tabs.Style.SIDE, 0, 0, 0, side, () -> sideTab % side.size(), i -> sideTab = i);
        spec("creative_inventory/tab_items.png (cut) \u00b7 recipe_book/tab \u00b7 tab_selected", "side_tabs", panelH,
                (ctx, x, y, w, mx, my) -> {
                    int px = x + 32;
                    // The tabs' background parts are drawn before the panel, so the panel paints
                    // over them.
                    sideTabs.extractBehind(ctx);
                    Vanilla.panel(ctx, px, y, panelW, panelH);
                    ctx.text(font, side.get(sideTab % side.size()).name(), px + 8, y + 6,
                            Vanilla.textOnPanel(), Text.shadow(Vanilla.textOnPanel()));
                    // a row of slots, 18 px apart, near the panel's bottom
                    String[] ids = {"minecraft:glass", "minecraft:white_stained_glass", "minecraft:tinted_glass",
                            "minecraft:ice", "minecraft:glass_pane"};
                    for (int k = 0; k < ids.length; k++) {
                        int sx = px + 8 + k * 18;
                        // The slot row sits 8 px above the panel's bottom: with panelH 116 its top
                        // is y + 90.
                        int sy = y + panelH - 8 - 18;
                        Vanilla.slot(ctx, sx, sy);
                        ctx.fakeItem(BlockIcons.itemStack(ids[k]), sx + 1, sy + 1);
                        if (Draw.over(mx, my, sx, sy, 18, 18)) {
                            Vanilla.slotHighlight(ctx, sx, sy);
                        }
                    }
                }, at(sideTabs, 0, 4), at(outlines, 40, 20), at(slider, 40, 22 + 20));

        List<Tabs.Tab> named = List.of(new Tabs.Tab(t("sample.tab.essentials")),
                new Tabs.Tab(t("sample.tab.look"), ItemStack.EMPTY, () -> true),
                new Tabs.Tab(t("sample.tab.building")),
                new Tabs.Tab(t("sample.tab.printer")));
        int nameTabsH = 28;
        int namePanelH = 64;
        // `searchTab` adds one more tab; `searchIndex()` is its index, and picking it is what the
        // draw callback checks.
        Tabs nameTabs = new Tabs(Tabs.Style.INVENTORY, 0, nameTabsH, 0, named, () -> nameTab, i -> nameTab = i)
                .searchTab(cw, t("sample.search_all"));
        EditBox searchAll = new EditBox(font, 0, 0, cw - 16, 20, t("sample.search_all"));
        searchAll.setHint(t("sample.search_all"));
        KitSwitch easy = new KitSwitch(0, 0, t("sample.easy_place"), () -> easyPlace, v -> easyPlace = v).onPanel();
        Placed[] nameRow = new Placed[3];
        // The panel insets its content by 8 px on each side, so the row gets cw - 16 and uses the
        // same remainder rule as page one.
        int third = (cw - 16 - 8) / 3;
        String[] speeds = {"careful", "normal", "fast"};
        for (int i = 0; i < 3; i++) {
            int n = i;
            nameRow[i] = at(KitButton.choice(0, 0, i == 2 ? cw - 16 - 2 * (third + 4) : third, 20,
                    t("sample." + speeds[i]), () -> speed == n, () -> speed = n), 8 + i * (third + 4), nameTabsH + 34);
        }
        spec("creative_inventory/tab_items.png (cut) \u00b7 creative_inventory/tab_top_* (stretched)", "name_tabs",
                nameTabsH + namePanelH, (ctx, x, y, w, mx, my) -> {
                    // the search tab swaps what the panel holds: search, or controls
                    boolean searching = nameTab == nameTabs.searchIndex();
                    showIf(searchAll, searching);
                    showIf(easy, !searching);
                    for (Placed p : nameRow) {
                        showIf(p.w(), !searching);
                    }
                    nameTabs.extractBehind(ctx);
                    Vanilla.panel(ctx, x, y + nameTabsH, w, namePanelH);
                    if (searching) {
                        ctx.text(font, t("sample.search_hint"), x + 8, y + nameTabsH + 36,
                                Vanilla.textOnPanel(), Text.shadow(Vanilla.textOnPanel()));
                    }
                }, at(nameTabs, 0, 0),
                at(easy, 8, nameTabsH + 10),
                nameRow[0], nameRow[1], nameRow[2],
                at(searchAll, 8, nameTabsH + 10));

        List<Tabs.Tab> top = List.of(
                new Tabs.Tab(t("sample.tab.sorting"), BlockIcons.itemStack("minecraft:bundle"), () -> false),
                new Tabs.Tab(t("sample.tab.stacking"), BlockIcons.itemStack("minecraft:hopper"), () -> true),
                new Tabs.Tab(t("sample.tab.names"), BlockIcons.itemStack("minecraft:name_tag"), () -> false),
                new Tabs.Tab(t("sample.tab.find"), BlockIcons.itemStack("minecraft:spyglass"), () -> false),
                new Tabs.Tab(t("sample.tab.skip"), BlockIcons.itemStack("minecraft:barrier"), () -> false));
        int listH = 80;
        int tabsH = 28;
        int topPanelH = listH + 24;
        // Modulo keeps any stored index within the five top tabs.
        Tabs topTabs = new Tabs(Tabs.Style.TOP, 0, tabsH, 0, top, () -> topTab % top.size(), i -> topTab = i);
        spec("creative_inventory/tab_items.png (cut) \u00b7 creative_inventory/tab_top_*", "top_tabs",
                tabsH + topPanelH, (ctx, x, y, w, mx, my) -> {
                    topTabs.extractBehind(ctx);
                    Vanilla.panel(ctx, x, y + tabsH, w, topPanelH);
                    // The panel title follows the chosen top tab.
                    ctx.text(font, top.get(topTab % top.size()).name(), x + 8, y + tabsH + 6,
                                    Vanilla.textOnPanel(), Text.shadow(Vanilla.textOnPanel()));
                },
                at(topTabs, 0, 0),
                at(new SlotList(0, 0, cw - 16, listH, t("sample.list"), this::skipEntries, i -> skip.remove(i)).onPanel(),
                        8, tabsH + 18));
    }

    // ---------------------------------------------------- chrome

    @Override
    public void extractRenderState(Gfx ctx, int mouseX, int mouseY, float delta) {
        // The base screen draws its own widgets first, the page tabs and Done button, before the
        // list frame and samples are drawn.
        super.extractRenderState(ctx, mouseX, mouseY, delta);
        int top = areaTop();
        int bottom = areaBottom();
        Vanilla.listFrame(ctx, 0, top, width, bottom - top);
        int mx = mouseX;
        int my = mouseY;
        if (popup.isOpen()) {
            // Hover coordinates passed to callbacks and page widgets are moved off screen, so
            // nothing under the popup highlights.
            my = -1; // the open popup takes the hover
            mx = -1;
        }

        // Everything between here and `disableScissor` is clipped to the list area.
        ctx.enableScissor(0, top, width, bottom);
        int y = top + 8 - scroll;
        for (Spec s : specs) {
            int ch = captionH(s);
            // Samples lying entirely outside the area are skipped. `y` still advances by the same
            // caption + h + GAP as in `place`, so drawings stay level with the placed widgets.
            if (y + ch + s.h() > top && y < bottom) {
                ctx.text(font, s.sprites(), cx, y, CAPTION, true);
                int ly = y + 12;
                for (String line : Text.wrap(font, s.use().getString(), cw)) {
                    ctx.text(font, line, cx, ly, 0xFFA0A0A0, true);
                    ly += 10;
                }
                if (s.draw() != null) {
                    s.draw().draw(ctx, cx, y + ch, cw, mx, my);
                }
            }
            y += ch + s.h() + GAP;
        }
        // Page widgets are drawn here, after the callbacks, and only those that `place` or
        // `showIf` left visible.
        for (AbstractWidget w : pageWidgets) {
            if (VanillaCalls.visible(w)) {
                VanillaCalls.render(w, ctx, mx, my, delta);
            }
        }
        ctx.disableScissor();

        Vanilla.scroller(ctx, width - 6 - 2, top, bottom - top, scroll, maxScroll(), bottom - top);

        // Shows the GUI scale and the screen size in scaled pixels.
        String scale = t("scale", minecraft.getWindow().getGuiScale(), width, height).getString();
        ctx.text(font, scale, 6, height - 20, 0xFFA0A0A0, true);

        // Drawn last, with the real mouse position, so it sits above everything else.
        popup.extract(ctx, mouseX, mouseY);
    }

    @Override
    public boolean mouseClicked(Click click, boolean doubled) {
        // An open popup gets the click before anything else.
        if (popup.mouseClicked(click)) {
            return true;
        }
        // A click outside the list area must not reach page widgets that stick out past its edges.
        // Only the screen's own widgets are tried there, and the one that takes the click becomes
        // focused and dragging, as the base handler would do.
        boolean inList = click.y() >= areaTop() && click.y() < areaBottom();
        if (!inList) {
            // outside the list area only the screen's own widgets take the click,
            // and the one that does also takes the drag
            for (GuiEventListener l : children()) {
                if (pageWidgets.contains(l)) {
                    continue;
                }
                if (VanillaCalls.mouseClicked(l, click, doubled)) {
                    setFocused(l);
                    setDragging(true);
                    return true;
                }
            }
            return false;
        }
        // Inside the list area the base handler dispatches to all children.
        return super.mouseClicked(click, doubled);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double horizontal, double vertical) {
        // The popup scrolls first. Then a widget under the mouse in the list area, such as a
        // slider or slot list, may use the wheel, and otherwise the page scrolls.
        if (popup.mouseScrolled(vertical)) {
            return true;
        }
        if (mouseY >= areaTop() && mouseY < areaBottom()
                && super.mouseScrolled(mouseX, mouseY, horizontal, vertical)) {
            return true;
        }
        // 20 px per wheel step, clamped to 0..maxScroll: scroll 40 with vertical 1 becomes 20. The
        // method returns true even when the value does not change.
        int next = (int) Math.max(0, Math.min(maxScroll(), scroll - vertical * 20));
        if (next != scroll) {
            scroll = next;
            place();
        }
        return true;
    }

    @Override
    public boolean keyPressed(KeyPress input) {
        // The popup, then a key button that is waiting for a key, get the press before the base
        // handler, so a key such as Escape is passed to the button rather than closing the screen.
        if (popup.keyPressed(input)) {
            return true;
        }
        GuiEventListener listener = getFocused();
        if (listener instanceof KeyButton k && k.listening()) {
            return k.keyPressed(input);
        }
        return super.keyPressed(input);
    }

    @Override
    public void onClose() {
        // Closing returns to the screen this one was opened from.
        Screens.open(parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
