/*
 * Covers the other row kinds and parts of the generated settings screen: choice segments, a
 * two-step danger button, colour swatches, a string list, locked and hidden rows, the reset menu,
 * folded sections, the footer, the preset name dialog and the HUD tab. Each test builds its own
 * Settings, with a title made new by nanoTime, opens it on a tab and renders it once. It then
 * clicks or types as a player would, reusing click and frame from SettingsJobsTest. Widgets are
 * found by their exact message text, and drawn text is read from Host after a render.
 */
package com.telrario.common.ui.settings;

import static com.telrario.common.ui.settings.SettingsJobsTest.click;
import static com.telrario.common.ui.settings.SettingsJobsTest.frame;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.compat.Keys;
import com.telrario.common.config.ConfigFile;
import com.telrario.common.platform.Platform;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.hud.HudCorner;
import com.telrario.common.ui.hud.HudPanel;
import com.telrario.common.ui.hud.HudPanels;
import com.telrario.common.ui.hud.HudStyle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.main.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** More rows and parts of the generated settings screen, used as a player uses them. */
class SettingsRowsTest {
    static Component lit(String s) {
        return Component.literal(s);
    }

    /**
     * Opens the screen with no parent on the given tab and returns it after one render, so its
     * widgets have positions to click.
     */
    static Screen open(Settings s, int tab) {
        Screens.open(s.screen(null, tab));
        return frame(Screens.current());
    }

    static AbstractWidget named(Screen screen, String text) {
        // Matches the whole message string, not part of it. When no child has that text, it fails
        // with the wanted text as the error message.
        return screen.children().stream().filter(AbstractWidget.class::isInstance).map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(text)).findFirst().orElseThrow(() -> new AssertionError(text));
    }

    static List<String> drawn(Screen screen) {
        // frame drops the first pass's text, so the list returned holds only the second pass.
        frame(screen);
        screen.extractRenderState(new net.minecraft.client.gui.GuiGraphicsExtractor(screen.width, screen.height), -1, -1, 0f);
        return Host.takeDrawn();
    }

    @Test
    void UI_J2_segmentsDangerColourAndListRowsChangeTheirValues() {
        AtomicReference<String> mode = new AtomicReference<>("A");
        AtomicInteger colour = new AtomicInteger(0);
        List<String> skip = new ArrayList<>();
        AtomicBoolean wiped = new AtomicBoolean();
        Settings s = new Settings(lit("Rows " + System.nanoTime()), () -> {});
        SettingsTab t = s.tab(lit("Main"), () -> ItemStack.EMPTY);
        // Each segment's label comes from Component::literal, so the B segment is found by the
        // text B.
        t.choice(lit("Mode"), null, "A", List.of("A", "B", "C"), Component::literal, null, mode::get, mode::set);
        t.danger(lit("Wipe"), null, lit("Wipe all"), lit("Sure?"), () -> wiped.set(true));
        t.color(lit("Tint"), null, 0, colour::get, colour::set);
        t.strings(lit("Skip"), null, List.of(), lit("block id"), () -> skip, v -> { skip.clear(); skip.addAll(v); });
        Screen screen = open(s, 0);
        click(screen, named(screen, "B"));
        assertEquals("B", mode.get());
        // The first press only arms the danger button. The confirm text Sure? is then found as a
        // widget and clicked to run the action.
        click(screen, named(screen, "Wipe all"));
        assertFalse(wiped.get(), "the first press only arms it");
        click(screen, named(screen, "Sure?"));
        assertTrue(wiped.get());
        AbstractWidget swatches = SettingsJobsTest.child(screen, Controls.Swatches.class);
        // Focus is set first, as a keyboard user reaching the swatch row would have it.
        swatches.setFocused(true);
        swatches.keyPressed(new KeyEvent(Keys.KEY_RIGHT, 0, 0));
        assertTrue(colour.get() != 0, "the arrow key steps to the next swatch");
        ((TextField) named(screen, "Skip")).setValue(" minecraft:torch ");
        // The typed id has its spaces trimmed before it is stored. The setter replaces the whole
        // list with the new one.
        click(screen, named(screen, "Add"));
        assertEquals(List.of("minecraft:torch"), skip);
    }

    /**
     * Config with a single glow field, which the pack lock below names by its key.
     */
    public static final class Values {
        boolean glow = true;
    }

    @Test
    void UI_J3_lockedRowsAreDisabledHiddenRowIsGoneAndMoreRuns(@TempDir Path dir) throws Exception {
        // The pack file beside mod.json locks glow to false and gives a reason. It is written
        // before load is called.
        Files.writeString(dir.resolve("mod.pack.json"), "{\"locked\": {\"glow\": false}, \"reason\": \"Server pack\"}");
        ConfigFile<Values> file = ConfigFile.of(dir.resolve("mod.json"), Values.class, Values::new, null);
        file.load();
        List<Screen> more = new ArrayList<>();
        Settings s = Settings.of(lit("Locks " + System.nanoTime()), file);
        SettingsTab t = s.tab(lit("Main"), () -> ItemStack.EMPTY);
        // more adds a button that passes the screen to the callback, and the returned Setting is
        // kept so another row can depend on it.
        Setting glow = t.toggle(lit("Glow"), null, true, () -> file.get().glow, v -> file.get().glow = v).more(lit("More"), more::add);
        // hiddenUnless ties this row to Glow, which the lock holds off, so the row is neither
        // drawn nor given a widget.
        t.toggle(lit("Glow colours"), null, true, () -> true, v -> {}).hiddenUnless(glow);
        // A binding built as locked, carrying the text Admin, greys its row just as the pack lock
        // does.
        t.toggle(lit("Share"), null, new ConfigFile.Bind<>(true, () -> true, v -> {}, true, "Admin"));
        Screen screen = open(s, 0);
        List<String> shown = drawn(screen);
        assertFalse(shown.contains("Glow colours"), shown.toString());
        List<Controls.Switch> switches = screen.children().stream().filter(Controls.Switch.class::isInstance).map(Controls.Switch.class::cast).toList();
        // Two switches remain, Glow and Share, because the hidden row has no widget.
        assertEquals(2, switches.size());
        assertTrue(switches.stream().noneMatch(w -> w.active), "a pack lock and a locked binding grey their rows");
        Controls.Switch sw = switches.getFirst();
        // The click must leave glow false, because the switch is inactive and the lock holds it
        // off.
        click(screen, sw);
        assertFalse(file.get().glow);
        click(screen, named(screen, "More"));
        // The More button passes the current screen to its callback.
        assertEquals(List.of(screen), more);
    }

    @Test
    void UI_J5_resetMenuAsksTwiceThenResetsAndSaves() {
        AtomicBoolean glow = new AtomicBoolean(true);
        AtomicInteger saves = new AtomicInteger();
        Settings s = new Settings(lit("Reset " + System.nanoTime()), saves::incrementAndGet);
        s.tab(lit("Main"), () -> ItemStack.EMPTY).toggle(lit("Glow"), null, true, glow::get, glow::set);
        Screen screen = open(s, 0);
        glow.set(false);
        frame(screen);
        // The ellipsis is part of the label, so the search text must match it exactly.
        AbstractWidget reset = named(screen, "Reset…");
        click(screen, reset);
        // The menu lines are not child widgets, so this click aims at a point 10 in from the
        // button's left and 12 below its bottom, where the first menu line is expected.
        net.minecraft.client.input.MouseButtonEvent line = new net.minecraft.client.input.MouseButtonEvent(
                reset.getX() + 10, reset.getY() + reset.getHeight() + 12, new net.minecraft.client.input.MouseButtonInfo(0, 0));
        screen.mouseClicked(line, false);
        assertFalse(glow.get(), "the first click only asks");
        // The second click on the same line resets Glow to true and saves exactly once.
        screen.mouseClicked(line, false);
        assertTrue(glow.get());
        assertEquals(1, saves.get());
    }

    @Test
    void UI_J7_foldedSectionOpensOnClickAndIsRememberedByTitle() {
        // Fold state is kept by screen title, so a new title starts folded. The second Settings
        // reuses this title to see the remembered state.
        String title = "Fold " + System.nanoTime();
        AtomicBoolean deep = new AtomicBoolean(true);
        Settings s = new Settings(lit(title), () -> {});
        s.tab(lit("Main"), () -> ItemStack.EMPTY).foldedCaption(lit("Advanced"))
                .toggle(lit("Deep"), null, true, deep::get, deep::set);
        Screen screen = open(s, 0);
        assertFalse(drawn(screen).contains("Deep"), "an unchanged section starts folded");
        click(screen, SettingsJobsTest.child(screen, Controls.Fold.class));
        assertTrue(drawn(screen).contains("Deep"));
        // A new Settings with the same title, rather than the same object, shows that the fold
        // state is kept outside the instance.
        Settings again = new Settings(lit(title), () -> {});
        again.tab(lit("Main"), () -> ItemStack.EMPTY).foldedCaption(lit("Advanced"))
                .toggle(lit("Deep"), null, true, deep::get, deep::set);
        assertTrue(drawn(open(again, 0)).contains("Deep"), "the fold is remembered");
    }

    @Test
    void UI_J8_footerRunsCallerButtonsSwitchesLookAndLinksSupport() {
        List<Screen> exported = new ArrayList<>();
        Settings s = new Settings(lit("Footer " + System.nanoTime()), () -> {});
        s.tab(lit("Main"), () -> ItemStack.EMPTY).note(lit("Nothing here"));
        // A caller button receives the current screen. support sets the address that the Support
        // button sends to link confirmation.
        s.button(lit("Export"), exported::add).support("https://support.example/me");
        Look.set(Look.MINECRAFT);
        Screen screen = open(s, 0);
        click(screen, named(screen, "Export"));
        assertEquals(List.of(screen), exported);
        // The look button's label starts with Style:. Clicking it switches the look from MINECRAFT
        // to TELRARIO.
        click(screen, screen.children().stream().map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().startsWith("Style: ")).findFirst().orElseThrow());
        assertEquals(Look.TELRARIO, Look.current());
        frame(screen);
        // Under the TELRARIO look an Accent row appears after a frame, labelled with three leading
        // spaces. named throws if it is missing.
        named(screen, "   Accent");
        // The look is put back before the link click, so later tests start from MINECRAFT.
        Look.set(Look.MINECRAFT);
        click(screen, named(screen, "Support"));
        assertEquals("https://support.example/me", ((ConfirmLinkScreen) Screens.current()).uri().toString());
    }

    @Test
    void UI_J11_presetNameDialogIgnoresABlankNameAndSavesOnEnter(@TempDir Path dir) throws Exception {
        ConfigFile<Values> file = ConfigFile.of(dir.resolve("mod.json"), Values.class, Values::new, null);
        Settings s = Settings.of(lit("Own " + System.nanoTime()), file);
        s.tab(lit("Main"), () -> ItemStack.EMPTY).toggle(lit("Glow"), null, true, () -> file.get().glow, v -> file.get().glow = v);
        s.presetsTab();
        Screen screen = open(s, 1);
        click(screen, named(screen, "Save current…"));
        Screen dialog = frame(Screens.current());
        TextField name = SettingsJobsTest.child(dialog, TextField.class);
        // A blank name is ignored, so Enter leaves the dialog open.
        name.setValue("   ");
        dialog.keyPressed(new KeyEvent(Keys.KEY_RETURN, 0, 0));
        assertEquals(dialog, Screens.current());
        name.setValue("Night build");
        dialog.keyPressed(new KeyEvent(Keys.KEY_RETURN, 0, 0));
        // A real name saves the preset and returns to the settings screen.
        assertEquals(screen, Screens.current());
        assertTrue(Files.readString(dir.resolve("mod.presets.json")).contains("\"Night build\""));
    }

    @Test
    void UI_J14_J27_hudTabRowsSetThePanelAndTheCardStyle() throws Exception {
        HudPanel panel = HudPanels.register("hudtab:status", lit("Status"), HudCorner.TOP_LEFT);
        // reset clears any panel state saved under this id by earlier runs.
        panel.reset();
        Settings s = new Settings(lit("Hud " + System.nanoTime()), () -> {});
        SettingsTab t = s.hudTab();
        HudTab.layoutButton(t);
        // Adds a row for each panel under the hudtab prefix, and hudtab:status is one of them.
        HudTab.panels(t, "hudtab");
        HudStyle.setSeeThrough(true);
        Look.set(Look.MINECRAFT);
        Screen screen = open(s, 0);
        // A 900 high screen keeps every row in view, so each can be found and clicked.
        screen.resize(427, 900);
        frame(screen);
        click(screen, named(screen, "Keep on screen"));
        assertFalse(panel.fit());
        click(screen, named(screen, "See-through cards"));
        assertFalse(HudStyle.seeThrough());
        // hud.json must then hold the clamped value, not the 5 that was asked for.
        assertEquals(255, HudStyle.alpha(), "a card that is not see-through is opaque");
        HudStyle.setOpacity(5);
        assertEquals(20, HudStyle.opacity(), "opacity is kept within 20..100");
        String saved = Files.readString(Platform.configDir().resolve("telrario/hud.json")).replaceAll("\\s", "");
        assertTrue(saved.contains("\"seeThrough\":false") && saved.contains("\"opacity\":20"), saved);
        // The style goes back to its defaults so later tests draw cards as usual.
        HudStyle.setSeeThrough(true);
        HudStyle.setOpacity(HudStyle.DEFAULT_OPACITY);
        net.minecraft.client.gui.GuiGraphicsExtractor g = new net.minecraft.client.gui.GuiGraphicsExtractor(100, 100);
        HudStyle.frame(g, 10, 10, 50, 20);
        // blits and fills are counters on the surface. The same surface is reused, so the TELRARIO
        // pass must add fills without adding blits.
        assertEquals(2, g.blits, "the Minecraft look frames cards with the tooltip sprites");
        Look.set(Look.TELRARIO);
        HudStyle.frame(g, 10, 10, 50, 20);
        Look.set(Look.MINECRAFT);
        assertTrue(g.fills > 0 && g.blits == 2, "the TelraRio look frames them flat");
        click(screen, named(screen, "Arrange"));
        // Arrange opens the card layout editor, which is then closed.
        assertEquals("Move HUD cards", Screens.current().getTitle().getString());
        Screens.current().onClose();
    }
}
