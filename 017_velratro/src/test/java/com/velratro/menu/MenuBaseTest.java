/*
 * Tests the menu base through a small Probe screen in a running client: click routing between
 * overlapping hit zones with double clicks, modal forms that filter and cap typed characters and
 * stay open on a submit error, and back() returning to the parent. Each test gets the client from
 * client(), makes the probe the current screen, then drives it with the game's mouse, character
 * and key events.
 */
package com.velratro.menu;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velratro.config.GuiSettings;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_11905;
import net.minecraft.class_11908;
import net.minecraft.class_11909;
import net.minecraft.class_11910;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

import org.junit.jupiter.api.Test;

/** VR-M1: the menu base the custom screens are built on. */
class MenuBaseTest {
    static final class Probe extends MenuBase {
        final List<String> clicks = new ArrayList<>();

        Probe(class_437 parent) { super("probe", parent); }

        @Override
        protected void draw(class_332 g) {
            // Both zones are added on every draw; the second is added later, so where the two
            // overlap it is the newest and takes the click.
            hits.add(new Hit(0, 0, 100, 100, () -> clicks.add("under")));
            hits.add(new Hit(50, 50, 100, 100, () -> clicks.add("over"), () -> clicks.add("double")));
        }
    }

    /**
     * Reuses a client that is already running or boots one; animations are turned off first.
     */
    static class_310 client() throws Exception {
        System.setProperty("host.gameDir", Files.createTempDirectory("velratro-menu").toString());
        GuiSettings.animations.value = false;
        return class_310.method_1551() != null ? class_310.method_1551() : class_310.boot();
    }

    private static boolean click(Probe p, double dx, double dy) {
        // Scales design units by the menu's scale s into screen coordinates; returns whether a
        // zone took the click.
        return p.method_25402(new class_11909(dx * p.s, dy * p.s, new class_11910(0, 0)), false);
    }

    /** Clicks go to the newest zone under the cursor (in design units); a second quick click runs its double-click action. */
    @Test
    void VR_M1_clickRoutingNewestWins() throws Exception {
        class_310 mc = client();
        Probe p = new Probe(null);
        mc.method_1507(p);
        // One render runs draw, which registers the zones the clicks below rely on.
        p.method_25394(new class_332(), 0, 0, 0f);
        // Trace: 60,60 hits "over"; the quick repeat gives "double"; 10,10 lies only in "under";
        // the next 60,60 follows a click on another zone, so it is plain "over".
        assertTrue(click(p, 60, 60));
        assertTrue(click(p, 60, 60));
        assertTrue(click(p, 10, 10));
        assertTrue(click(p, 60, 60));
        assertEquals(List.of("over", "double", "under", "over"), p.clicks, "a quick click on another zone is a plain click");
        assertEquals(false, click(p, 500, 500));
    }

    /** A form takes typed characters that its field allows, shows the submit error, and closes on success. */
    @Test
    void VR_M1_formValidatesAndSubmits() throws Exception {
        class_310 mc = client();
        Probe p = new Probe(null);
        mc.method_1507(p);
        List<String> got = new ArrayList<>();
        p.form("Сервер", "OK", List.of(new MenuBase.Field("Адрес", "", "", 5, c -> c != ' ')),
                v -> { got.addAll(v); return v.get(0).length() < 3 ? "короткий" : null; });
        assertTrue(p.hasModal());
        // The space is refused, leaving "ab", whose length 2 makes the submit return an error.
        for (int c : "a b".codePoints().toArray()) p.method_25400(new class_11905(c, 0));
        p.method_25404(new class_11908(257, 0, 0));
        assertTrue(p.hasModal(), "error keeps the form open");
        // Only "cde" fits under the cap of 5, so "abcde" is submitted and accepted.
        for (int c : "cdefg".codePoints().toArray()) p.method_25400(new class_11905(c, 0));
        p.method_25404(new class_11908(257, 0, 0));
        assertEquals(List.of("ab", "abcde"), got, "space refused, capped at 5");
        assertTrue(!p.hasModal());
    }

    /** Escape leaves through the menu (vanilla close) and back() returns to the parent screen. */
    @Test
    void VR_M1_backReturnsToParent() throws Exception {
        class_310 mc = client();
        Probe parent = new Probe(null);
        Probe p = new Probe(parent);
        mc.method_1507(p);
        p.back();
        assertSame(parent, mc.field_1755);
    }
}
