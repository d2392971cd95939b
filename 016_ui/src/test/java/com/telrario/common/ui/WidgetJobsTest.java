/*
 * Exercises the UI kit against a host that records drawn text, which Host.takeDrawn hands back and
 * clears. Helpers draw a screen into a fresh extractor and return what it drew, or click a widget
 * just inside its top-left corner. Tests cover the Gfx seam and key wrapping, readable ink on
 * pack-painted surfaces, the copy card and key button, icons drawn through registered sources, the
 * recent-icon list, the file picker's fallback, wrapping and trimming text, wheel routing between
 * page and field, and the kit screens' pages, rows and scrolling. Screens opened here are closed
 * at the end, so later tests do not start on them.
 */
package com.telrario.common.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.NativeImage;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.icons.IconDraw;
import com.telrario.common.ui.icons.IconNames;
import com.telrario.common.ui.icons.IconSource;
import com.telrario.common.ui.settings.CodeCard;
import com.telrario.common.ui.settings.KitRows;
import com.telrario.common.ui.vanilla.KeyButton;
import com.telrario.common.ui.vanilla.KitScreen;
import com.telrario.common.ui.vanilla.PackColours;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.main.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/** The drawing seam, primitives, widgets, icons and screens other mods build on. */
class WidgetJobsTest {
    /**
     * The record is emptied first, so the returned list holds only what this one draw produced;
     * the mouse at (-1, -1) sits outside every widget.
     */
    static List<String> draw(Screen screen) {
        Host.takeDrawn();
        screen.extractRenderState(new GuiGraphicsExtractor(screen.width, screen.height), -1, -1, 0f);
        return Host.takeDrawn();
    }

    /**
     * A left click with no modifiers, two pixels inside the widget's corner, so the point lands on
     * the widget whatever its size.
     */
    static void press(AbstractWidget w) {
        w.mouseClicked(new MouseButtonEvent(w.getX() + 2, w.getY() + 2, new MouseButtonInfo(0, 0)), false);
    }

    @Test
    void UI_J29_screenOnTheSeamDrawsOnGfxAndTakesWrappedKeys() {
        Identifier sprite = Identifier.withDefaultNamespace("icon/seam");
        List<Integer> keys = new ArrayList<>();
        // A screen written only against Gfx: its draw calls must reach the vanilla extractor, and
        // its key events arrive wrapped as KeyPress.
        GfxScreen screen = new GfxScreen(Component.literal("Seam")) {
            @Override public void extractRenderState(Gfx ctx, int mx, int my, float pt) {
                ctx.text(font, "on the seam", 1, 1, -1);
                GuiSprites.blit(ctx, sprite, 0, 0, 20, 20);
            }

            @Override public boolean keyPressed(KeyPress k) {
                // List.add returns true, so every key counts as handled and keyPressed reports
                // true.
                return keys.add(k.key());
            }
        };
        Screens.open(screen);
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(100, 100);
        // Clears text left by earlier drawing, so only this screen's text is compared.
        Host.takeDrawn();
        screen.extractRenderState(g, 0, 0, 0f);
        assertEquals(List.of(sprite), g.sprites);
        assertEquals(List.of("on the seam"), Host.takeDrawn());
        // The vanilla KeyEvent reaches the screen as a KeyPress carrying the same key code.
        assertTrue(screen.keyPressed(new KeyEvent(Keys.KEY_A, 0, 0)));
        assertEquals(List.of(Keys.KEY_A), keys);
        // Wrapping an extractor and unwrapping it gives back the very same object, not a copy.
        assertSame(g, ExtractorGfx.unwrap(ExtractorGfx.of(g)));
        Identifier thumb = Identifier.fromNamespaceAndPath("telrario_report", "thumb_test");
        // A 2 by 2 image registered under an id must then be found through the game's texture
        // manager.
        Textures.register(thumb, "thumb", new NativeImage(2, 2, false));
        assertNotNull(Minecraft.getInstance().getTextureManager().getTexture(thumb));
        // Closes the screen so later tests start with none open.
        Screens.open(null);
    }

    @Test
    void UI_J30_inkOnAPackPaintedButtonStaysReadable() {
        int white = 0xFFFFFFFF;
        // Pure white on a pack-painted button is replaced by ink with a contrast ratio of at least
        // 4.5 against white.
        int ink = PackColours.ink(white, PackColours.Surface.BUTTON);
        assertTrue(Contrast.ratio(ink, white) >= 4.5, Integer.toHexString(ink));
        assertEquals(white, PackColours.ink(white, PackColours.Surface.SLIDER), "a surface the pack left alone keeps the colour");
    }

    @Test
    void UI_J31_codeCardCopiesItsCodeAndKeyButtonUnbindsOnEscape() {
        CodeCard card = new CodeCard(0, 0, 200, Component.literal("Code"), () -> "R-4F2K9Q", null);
        // One click copies the supplied code to the clipboard, and the next draw shows the Copied!
        // note.
        press(card);
        assertEquals("R-4F2K9Q", Minecraft.getInstance().keyboardHandler.getClipboard());
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(200, 60);
        Host.takeDrawn();
        card.extractRenderState(g, -1, -1, 0f);
        assertTrue(Host.takeDrawn().contains("Copied!"));
        List<InputConstants.Key> bound = new ArrayList<>();
        KeyButton key = new KeyButton(0, 0, 100, 20, () -> Component.literal("B"), bound::add);
        // A click puts the button into listening for the next key.
        press(key);
        assertTrue(key.listening());
        // Escape ends listening and reports a null key to the callback, which unbinds.
        key.keyPressed(new KeyEvent(Keys.KEY_ESCAPE, 0, 0));
        assertFalse(key.listening());
        // singletonList is used because List.of does not accept a null element.
        assertEquals(java.util.Collections.singletonList(null), bound);
    }

    @Test
    void UI_J33_iconKeysDrawAsMarksSourcesOrItems() {
        List<String> drawnBySource = new ArrayList<>();
        // This source claims every icon starting with flag:, records what it is asked to draw, and
        // names an icon by stripping that five-character prefix.
        IconDraw.register(new IconSource() {
            public String prefix() { return "flag:"; }
            public boolean draw(Gfx g, String icon, int rgb, int x, int y, int size, int outline) { return drawnBySource.add(icon); }
            public boolean drawable(String icon) { return true; }
            public String name(String icon) { return "Flag " + icon.substring(5); }
            public Component caption() { return Component.literal("Flags"); }
            public List<Choice> choices() { return List.of(); }
        });
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(100, 100);
        Gfx ctx = ExtractorGfx.of(g);
        assertTrue(IconDraw.draw(ctx, "flag:red", 0xFF0000, 0, 0, 16, 0xFF000000));
        assertEquals(List.of("flag:red"), drawnBySource);
        assertEquals("Flag red", IconDraw.name("flag:red"));
        // An icon with no source prefix is drawn as the item under that id, adding one item draw;
        // an unknown item id draws nothing and returns false.
        assertTrue(IconDraw.draw(ctx, "minecraft:stone", 0, 0, 0, 16, 0xFF000000));
        assertEquals(1, g.items.size());
        assertFalse(IconDraw.draw(ctx, "minecraft:no_such_item", 0, 0, 0, 16, 0xFF000000));
        // No registered source claims player: icons, so none can be drawn.
        assertFalse(IconDraw.drawable("player:Steve"), "no source draws players");
        // The built-in marks are drawable without any registered source.
        assertTrue(IconDraw.drawable(IconNames.MARKS.getFirst()));
    }

    @Test
    void recentIconsAreCleanedDeduplicatedAndCapped() {
        List<String> recent = new ArrayList<>();
        for (int i = 0; i < 20; i++) recent.add("minecraft:item_" + i);
        // The new entry is trimmed and its prefix lower-cased while the name keeps its case; it
        // goes first, and the list is cut to IconNames.RECENT entries.
        List<String> out = IconNames.remember(recent, " Player:Steve ");
        assertEquals("player:Steve", out.getFirst());
        assertEquals(IconNames.RECENT, out.size());
        // Ids are lower-cased (Minecraft:Stone becomes minecraft:stone), an entry that is not a
        // valid id is dropped, and the new MOB: entry comes first as mob:minecraft:cow.
        assertEquals(List.of("mob:minecraft:cow", "minecraft:stone"), IconNames.remember(List.of("Minecraft:Stone", "bad id"), "MOB:minecraft:cow"));
    }

    @Test
    void UI_J34_withoutANativeDialogTheCallerHearsOnceOnTheRenderThread() throws Exception {
        List<String> heard = new ArrayList<>();
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Standard error is captured to check what was printed, and the finally block restores it
        // whatever happens.
        System.setErr(new PrintStream(log, true));
        try {
            FilePicker.open("Pick", FilePicker.downloads(), p -> heard.add("picked"), () -> heard.add("unavailable"));
            // A second request made while the first is pending gets no callback at all; the final
            // check expects only the first one's answer.
            FilePicker.open("Again", null, p -> heard.add("picked again"), () -> heard.add("unavailable again"));
            // Polls up to 500 times, 10 ms apart (about 5 seconds), running queued render-thread
            // tasks each time, since the answer arrives as such a task.
            for (int i = 0; i < 500 && heard.isEmpty(); i++) {
                Thread.sleep(10);
                Minecraft.getInstance().runTasks();
            }
        } finally {
            System.setErr(err);
        }
        assertEquals(List.of("unavailable"), heard);
        assertFalse(log.toString().contains("Couldn't show a file dialog"), "the dialog itself was tried: " + log);
    }

    @Test
    void wrappedAndTrimmedTextFitsItsWidth() {
        var font = Minecraft.getInstance().font;
        // 60 is narrower than the long word, so that word must be split across lines; the newline
        // forces next onto a line of its own.
        List<String> lines = Text.wrap(font, "a short line then Supercalifragilisticexpialidocious\nnext", 60);
        assertTrue(lines.stream().allMatch(l -> font.width(l) <= 60), lines.toString());
        // Joining the lines and removing spaces must give back every letter, so wrapping may drop
        // only spaces.
        assertEquals("ashortlinethenSupercalifragilisticexpialidociousnext", String.join("", lines).replace(" ", ""), "no letter lost");
        assertEquals("next", lines.getLast());
        String cut = Text.trim(font, "Supercalifragilisticexpialidocious", 40);
        // The trimmed text ends in the ellipsis and, ellipsis included, still fits the 40-pixel
        // width.
        assertTrue(cut.endsWith(Text.ELLIPSIS) && font.width(cut) <= 40, cut);
    }

    @Test
    void wheelBurstStaysWhereItStarted() {
        WheelGesture wheel = new WheelGesture();
        // The first argument is a time in milliseconds: calls at 0, 100 and 1000 leave the wheel
        // with the page, and the call at 3000 is the first one the field takes.
        assertFalse(wheel.fieldTakes(0, 10, 10, false));
        assertFalse(wheel.fieldTakes(100, 50, 50, true), "a page burst keeps the page when it reaches a field");
        assertFalse(wheel.fieldTakes(1000, 52, 52, true), "a resting mouse keeps the next burst on the page");
        assertTrue(wheel.fieldTakes(3000, 52, 52, true));
        // A call 100 ms later stays with the field even though the last argument is now false.
        assertTrue(wheel.fieldTakes(3100, 50, 50, false), "a field burst keeps the field when the mouse reaches its edge");
    }

    @Test
    void UI_J19_showcasePagesShowSpritesUsageAndWorkingSamples() {
        KitScreen.open(null);
        KitScreen kit = (KitScreen) Screens.current();
        // Page 1 draws each sprite's name beside a working sample, such as the slider's sprite
        // names next to A slider.
        kit.showPage(1);
        List<String> drawn = draw(kit);
        assertTrue(drawn.contains("widget/slider \u00b7 slider_handle") && drawn.contains("A slider"), drawn.toString());
        kit.showPage(0);
        kit.resize(427, 900);
        AbstractWidget unload = kit.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals("Unload")).findFirst().orElseThrow();
        // The Unload button is pressed twice before the Unloaded. text is expected on the next
        // draw.
        press(unload);
        press(unload);
        assertTrue(draw(kit).contains("Unloaded."));
        kit.onClose();
    }

    @Test
    void UI_J21_kitScreenRowsScrollAndRunTheirControls() {
        AtomicInteger runs = new AtomicInteger();
        // An anonymous settings page whose layout fills the panel with a caption, a button row and
        // 40 text lines, more than fit on screen at once.
        Screens.open(new com.telrario.common.ui.settings.KitScreen(Component.literal("Page"), null) {
            @Override protected void layout() {
                KitRows rows = panelRows();
                rows.caption(Component.literal("Group"));
                rows.row(Component.literal("Name"), button(Component.literal("Go"), 0, 0, 60, runs::incrementAndGet));
                for (int i = 0; i < 40; i++) rows.text(Component.literal("Line " + i));
                rows.end();
            }
        });
        Screen page = Screens.current();
        List<String> drawn = draw(page);
        assertTrue(drawn.contains("Group") && drawn.contains("Name") && drawn.contains("Line 0"), drawn.toString());
        assertFalse(drawn.contains("Line 39"));
        AbstractWidget go = page.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals("Go")).findFirst().orElseThrow();
        // Pressing the row's button runs its action exactly once.
        press(go);
        assertEquals(1, runs.get());
        page.mouseScrolled(page.width / 2.0, page.height / 2.0, 0, -100);
        assertTrue(draw(page).contains("Line 39"));
        page.onClose();
    }
}
