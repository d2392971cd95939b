/*
 * Builds a settings screen the way a mod would, then drives it through clicks, typing, scrolling
 * and closing. The general tab holds a Glow toggle and a range number from 1 to 64, and the
 * presets tab holds one preset that sets the range to 48. The rows read and write the atomic
 * fields through getters and setters, and saves counts calls to the save callback. The static
 * helpers render a frame, find a child widget by type and click a widget at its centre;
 * SettingsRowsTest and KitDialogTest reuse them.
 */
package com.telrario.common.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.ui.NumberBox;
import com.telrario.common.ui.Screens;

import com.telrario.common.config.ConfigFile;
import com.telrario.common.config.Resettable;
import com.telrario.common.config.Links;
import com.telrario.common.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.main.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The generated settings screen, opened and used as a mod's config button does. */
class SettingsJobsTest {
    /**
     * JUnit makes a new instance for each test, so these start fresh every time. The starting
     * values true and 8 equal the rows' defaults, so a reset brings them back to these.
     */
    final AtomicBoolean glow = new AtomicBoolean(true);
    final AtomicInteger range = new AtomicInteger(8);
    /**
     * Counts calls to the settings save callback. Closing the screen once must bring it to 1.
     */
    final AtomicInteger saves = new AtomicInteger();

    Screen open() {
        // The no-tab form passes -1. open(1) goes straight to the presets tab, which is the second
        // tab.
        return open(-1);
    }

    Screen open(int tab) {
        // The nanoTime suffix keeps every title new, since some screen state, such as folded
        // sections, is remembered by title.
        Settings s = new Settings(Component.literal("Test settings " + System.nanoTime()), saves::incrementAndGet);
        SettingsTab general = s.tab(Component.translatable("test.tab.general"), () -> ItemStack.EMPTY);
        general.toggle(Component.literal("Glow"), Component.literal("Makes things glow"), true, glow::get, glow::set);
        general.number(Component.translatable("test.range"), Component.literal("How far"), 8, 1, 64, Component.literal("blocks"),
                range::get, range::set);
        // The preset names the row by its translation key test.range, and that key is how the
        // number row is matched when the preset is applied.
        s.presetsTab().preset(Component.literal("Far"), Component.literal("See far"), () -> ItemStack.EMPTY,
                Preset.of().set("test.range", 48));
        Screens.open(s.screen(null, tab));
        return frame(Screens.current());
    }

    static Screen frame(Screen screen) {
        // Renders once so the widgets are laid out, then takes and drops the text drawn so far. A
        // test's own later takeDrawn therefore sees only later passes.
        screen.extractRenderState(new GuiGraphicsExtractor(screen.width, screen.height), -1, -1, 0f);
        Host.takeDrawn();
        return screen;
    }

    static <T> T child(Screen screen, Class<T> type) {
        // Returns the first child of that type in the screen's children order. If none exists,
        // orElseThrow fails the test.
        return screen.children().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    static void click(Screen screen, AbstractWidget w) {
        // Sends a press and a release with button 0, the left button, at the widget's centre, as a
        // real click does.
        MouseButtonEvent e = new MouseButtonEvent(w.getX() + w.getWidth() / 2.0, w.getY() + w.getHeight() / 2.0, new MouseButtonInfo(0, 0));
        screen.mouseClicked(e, false);
        screen.mouseReleased(e);
    }

    @Test
    void UI_J1_switchFlipsTheValueAndClosingSaves() {
        Screen screen = open();
        // Glow is the only switch on this tab, so the click turns it from true to false.
        click(screen, child(screen, Controls.Switch.class));
        assertFalse(glow.get());
        // Closing saves once and leaves no screen open, since the parent passed in was null.
        screen.onClose();
        assertEquals(1, saves.get());
        assertEquals(null, Screens.current());
    }

    @Test
    void UI_J4_rowResetPutsTheDefaultBack() {
        Screen screen = open();
        glow.set(false);
        // The value was changed outside the screen, so the screen is redrawn before the reset
        // control is looked up and clicked.
        click(frame(screen), child(screen, Controls.Reset.class));
        assertTrue(glow.get());
    }

    @Test
    void UI_J17_TR_J8_resetByPartNamesTabsByTheirKey() {
        Resettable screen = (SettingsScreen) open();
        glow.set(false);
        // A part is named by the last segment of its tab's key, so test.tab.general gives general.
        assertEquals(List.of("general"), screen.parts());
        Resettable.Result done = screen.reset("general");
        assertTrue(done.ok());
        // A successful reset reports a translatable message, and only its key is checked, not the
        // shown text.
        assertEquals("telrario_common.settings.reset.part", ((TranslatableContents) done.message().getContents()).getKey());
        assertTrue(glow.get());
        // An unknown part name comes back as a result that is not ok, rather than as an exception.
        assertFalse(screen.reset("nope").ok());
    }

    @Test
    void UI_J6_searchShowsOnlyMatchingRows() {
        Screen screen = open();
        // Typing glo filters the rows. The number row's label is a translation key with no text
        // here, so the raw key test.range would be drawn if the row were still shown.
        child(screen, TextField.class).setValue("glo");
        screen.extractRenderState(new GuiGraphicsExtractor(screen.width, screen.height), -1, -1, 0f);
        List<String> drawn = Host.takeDrawn();
        assertTrue(drawn.stream().anyMatch(t -> t.contains("Glow")), drawn.toString());
        assertFalse(drawn.stream().anyMatch(t -> t.contains("test.range")), drawn.toString());
    }

    @Test
    void UI_J9_presetTileAppliesItsValuesByRowKey() {
        Screen screen = open(1);
        click(screen, child(screen, PresetTile.class));
        // The preset's 48 reaches the range through the row's key and then the row's setter.
        assertEquals(48, range.get());
    }

    @Test
    void UI_J16_helpLinksAreConfirmedBeforeLeavingTheGame() {
        Settings s = new Settings(Component.literal("Help " + System.nanoTime()), saves::incrementAndGet);
        // Adds only a help tab. Its Join button must open a link confirmation whose address equals
        // the link constant in Settings.
        s.helpTab(null, null, () -> true, on -> {});
        Screens.open(s.screen(null));
        Screen screen = frame(Screens.current());
        AbstractWidget discord = screen.children().stream().map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals("Join")).findFirst().orElseThrow();
        click(screen, discord);
        assertEquals(Settings.DISCORD, ((ConfirmLinkScreen) Screens.current()).uri().toString());
    }

    @Test
    void UI_J15_integrationSwitchIsGroupedUnderTheOtherModAndSaved() throws Exception {
        // Declares a link that starts on and is grouped under a second mod id. set(true) makes
        // sure it is on before the screen reads it.
        Links.Link link = Links.declare("telrario_ui", "telrario_core", "ui_demo", "test.link", "test.link.desc", true);
        link.set(true);
        Settings s = new Settings(Component.literal("Links " + System.nanoTime()), saves::incrementAndGet);
        s.integrationsTab("telrario_ui");
        Screens.open(s.screen(null, 0));
        Screen screen = frame(Screens.current());
        // A second render after frame has dropped the first pass's text, so the group heading
        // check reads this pass.
        screen.extractRenderState(new GuiGraphicsExtractor(screen.width, screen.height), -1, -1, 0f);
        assertTrue(Host.takeDrawn().contains("TelraRio Core"));
        click(screen, child(screen, Controls.Switch.class));
        assertFalse(link.on());
        // Switching the link off writes false to integrations.json under the key joined from the
        // mod id and the link id.
        assertTrue(Files.readString(Platform.configDir().resolve("telrario/integrations.json")).contains("\"telrario_ui.ui_demo\": false"));
    }

    /**
     * Config object for the file-backed test. ConfigFile creates it through Values::new.
     */
    public static final class Values {
        int range = 8;
    }

    @Test
    void UI_J10_applyingAPresetKeepsABackupInThePresetsFile(@TempDir Path dir) throws Exception {
        // The config file lives in a temporary directory, and presets are written beside it to
        // mod.presets.json.
        ConfigFile<Values> file = ConfigFile.of(dir.resolve("mod.json"), Values.class, Values::new, null);
        Settings s = Settings.of(Component.literal("Own " + System.nanoTime()), file);
        s.tab(Component.translatable("test.tab.general"), () -> ItemStack.EMPTY).number(Component.translatable("test.range"),
                Component.literal("How far"), 8, 1, 64, Component.literal("blocks"), () -> file.get().range, v -> file.get().range = v);
        s.presetsTab().preset(Component.literal("Far"), Component.literal("See far"), () -> ItemStack.EMPTY, Preset.of().set("test.range", 48));
        Screens.open(s.screen(null, 1));
        Screen screen = frame(Screens.current());
        click(screen, child(screen, PresetTile.class));
        assertEquals(48, file.get().range);
        String saved = Files.readString(dir.resolve("mod.presets.json"));
        // Before the preset is applied, the old values are kept as a backup naming the preset. The
        // saved range 8 appears as 8.0, so numbers are stored as decimals.
        assertTrue(saved.replaceAll("\\s", "").contains("\"backup\":{\"before\":\"Far\""), saved);
        assertTrue(saved.replaceAll("\\s", "").contains("\"values\":{\"test.range\":8.0}"), saved);
    }

    @Test
    void UI_J36_F2_wheelOverANumberFieldChangesItsValue() {
        Screen screen = open();
        NumberBox box = child(screen, NumberBox.class);
        // One wheel step upward over the number box's centre raises the range from 8 to 9.
        screen.mouseScrolled(box.getX() + box.getWidth() / 2.0, box.getY() + box.getHeight() / 2.0, 0, 1);
        assertEquals(9, range.get());
    }
}
