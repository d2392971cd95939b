/*
 * Drives the HUD layer against a 427 by 240 drawing surface, much as a mod's HUD code would each
 * frame. Panels are registered by id, given a mode and placed, and their mode and hint state are
 * read back from telrario/hud.json under the config directory. A level and a player are set up
 * once before every test. Several tests write to that same HUD file, so each test registers its
 * own panel ids.
 */
package com.telrario.common.ui.hud;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.compat.Keys;
import com.telrario.common.platform.Platform;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Screens;

import com.mojang.authlib.GameProfile;

import java.nio.file.Files;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.main.Host;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** HUD panels, cards, zones and toasts, as a mod's HUD layer draws them each frame. */
class HudJobsTest {
    /** A player in a world, as after joining a game. */
    @BeforeAll
    static void join() {
        // Sets a level and a local player on the shared client instance once for the whole class,
        // so every test runs as if a game had been joined.
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
    }

    /**
     * Wraps a fresh surface as a Gfx for each call. The 427 width is what the corner and toast
     * checks below compute against.
     */
    static Gfx frame() {
        return ExtractorGfx.of(new GuiGraphicsExtractor(427, 240));
    }

    @Test
    void UI_J22_panelSitsInItsCornerAndItsModeIsSaved() throws Exception {
        HudPanel panel = HudPanels.register("test:status", Component.literal("Status"), HudCorner.TOP_RIGHT);
        panel.setMode(HudMode.AUTO);
        Gfx ctx = frame();
        // The frame is closed at the end of the try block before lastRect is read, as a layer
        // would draw inside it and then close it.
        try (HudPanel.Frame f = panel.place(ctx, 100, 40)) {
            assertNotNull(f);
        }
        HudPanel.Rect r = panel.lastRect();
        // With TOP_RIGHT, a 100 wide panel on a 427 wide surface must end past x 407 and start
        // above y 20.
        assertTrue(r.x() + r.w() > 427 - 20 && r.y() < 20, "top right: " + r);
        panel.setMode(HudMode.HIDDEN);
        // A HIDDEN panel places nothing, so place returns null and a caller must check for that
        // before drawing.
        assertNull(panel.place(ctx, 100, 40));
        // setMode alone must have written the mode to disk; no save call comes between them.
        String saved = Files.readString(Platform.configDir().resolve("telrario/hud.json"));
        assertTrue(saved.contains("test:status") && saved.contains("HIDDEN"), saved);
    }

    @Test
    void UI_J13_layoutEditorNudgesAndHidesThePickedPanel() {
        HudPanel panel = HudPanels.register("telrario_ui:layout_test", Component.literal("Layout test"), HudCorner.BOTTOM_LEFT);
        panel.setMode(HudMode.FULL);
        // Opens the layout editor with no parent screen, then reads it back from Screens.current.
        HudPanels.open(HudPanels.layoutScreen((Screen) null));
        Screen editor = Screens.current();
        // One render pass, with the mouse at -1,-1 off screen, comes before any key, so the editor
        // has laid out its panels first.
        editor.extractRenderState(new GuiGraphicsExtractor(editor.width, editor.height), -1, -1, 0f);
        // A right arrow nudges the picked panel, and keyPressed reports the key as handled.
        assertTrue(editor.keyPressed(new KeyEvent(Keys.KEY_RIGHT, 0, 0)));
        assertTrue(panel.custom(), "a nudged panel has its own spot");
        // Delete hides the picked panel by setting its mode to HIDDEN.
        editor.keyPressed(new KeyEvent(Keys.KEY_DELETE, 0, 0));
        assertEquals(HudMode.HIDDEN, panel.mode());
        editor.onClose();
    }

    @Test
    void UI_J23_cardGrowsWithItsRows() {
        Font font = Minecraft.getInstance().font;
        // Both cards share a title and a first row. The second adds a longer label, so it must
        // come out both taller and wider.
        Card one = Card.of().title("Build").row("Blocks", "12", 0xFFFFFFFF);
        Card two = Card.of().title("Build").row("Blocks", "12", 0xFFFFFFFF).row("Missing blocks of the build", "3", 0xFFFF0000);
        assertTrue(two.frameHeight(font) > one.frameHeight(font));
        assertTrue(two.frameWidth(font) > one.frameWidth(font));
    }

    @Test
    void UI_J24_J25_reservedZoneIsMeasuredAndToastsMoveClearOfIt() {
        // Reserves a 170 by 60 strip in the top right corner. The rectangle is passed as a
        // supplier and read when zones are measured.
        HudZones.reserve("test:map", () -> new HudPanel.Rect(427 - 170, 0, 170, 60));
        assertTrue(HudZones.now(427, 240).stream().anyMatch(z -> z.kind() == HudZones.Kind.RESERVED));
        // Asks where a 160 by 32 toast goes. The zone is released before the assert, so a failed
        // check does not leave it reserved for other tests.
        int[] off = HudPanels.toastOffset(427, 240, 160, 32);
        HudZones.release("test:map");
        // off holds the x and y shift. Clear of the zone means shifted left by at least its 170
        // width, or down by at least its 60 height.
        assertTrue(off[0] <= -170 || off[1] >= 60, off[0] + "," + off[1]);
    }

    @Test
    void UI_J26_messageToastShowsUntilCleared() {
        HudToast toast = HudToast.register("test", Component.literal("Messages"));
        toast.show("Saved", 0xFFFFFFFF, 5000);
        assertEquals("Saved", toast.showing());
        toast.render(frame());
        // Rendering must put the text on screen, checked through the drawn text that Host
        // collects.
        assertTrue(Host.takeDrawn().stream().anyMatch(s -> s.contains("Saved")));
        toast.clear();
        assertNull(toast.showing());
    }

    @Test
    void UI_J28_cycleHintShowsUnderThePanelUntilThePlayerCycles() throws Exception {
        // The nanoTime suffix makes the id new on each run, because the hint's done flag is saved
        // and a repeated id could start with the hint already gone.
        String id = "test:cycler_" + System.nanoTime();
        HudPanel panel = HudPanels.register(id, Component.literal("Cycler"), HudCorner.TOP_LEFT).cycleKey("key.chat");
        panel.setMode(HudMode.FULL);
        try (HudPanel.Frame f = panel.place(frame(), 80, 20)) {
            assertNotNull(f);
        }
        // Before the first cycle, the panel draws a hint line under itself.
        assertTrue(Host.takeDrawn().contains("changes what this card shows"));
        // Cycling changes the mode, so FULL is set again to place the panel exactly as before.
        panel.cycle();
        panel.setMode(HudMode.FULL);
        try (HudPanel.Frame f = panel.place(frame(), 80, 20)) {
            assertNotNull(f);
        }
        assertFalse(Host.takeDrawn().contains("changes what this card shows"));
        String saved = Files.readString(Platform.configDir().resolve("telrario/hud.json")).replaceAll("\\s", "");
        // Whitespace is stripped first, so the pattern can require hintDone true inside this
        // panel's own JSON object.
        assertTrue(saved.matches(".*\"" + id + "\":\\{[^}]*\"hintDone\":true.*"), saved);
    }

    @Test
    void cyclingSkipsTheModesAPanelLacks() {
        HudPanel plain = HudPanels.register("test:plain", Component.literal("Plain"), HudCorner.TOP_LEFT);
        plain.setMode(HudMode.FULL);
        // A panel without a compact layout alternates between FULL and HIDDEN only.
        assertEquals(HudMode.HIDDEN, plain.cycle());
        assertEquals(HudMode.FULL, plain.cycle());
        HudPanel both = HudPanels.register("test:both", Component.literal("Both"), HudCorner.TOP_LEFT).compactLayout();
        both.setMode(HudMode.HIDDEN);
        // With compactLayout, the order starting from HIDDEN runs AUTO, FULL, COMPACT.
        assertEquals(HudMode.AUTO, both.cycle());
        assertEquals(HudMode.FULL, both.cycle());
        assertEquals(HudMode.COMPACT, both.cycle());
    }
}
