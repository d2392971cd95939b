package com.velratro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.velratro.config.BlConfig;
import com.velratro.config.GuiSettings;
import com.velratro.gui.Lang;
import com.velratro.gui.Toasts;
import com.velratro.menu.MenuBase;
import com.velratro.module.Module;
import com.velratro.module.ModuleManager;
import com.velratro.module.ServerHelpers;
import com.velratro.module.Setting;
import com.velratro.module.Trajectory;
import com.velratro.module.VersionCheck;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;
import net.minecraft.class_638;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Jobs of the Velratro client mod through its own code, as the start joins it, and the mends VR-F1..F5. */
class VelratroTest {
    static class_310 mc;

    @BeforeAll
    static void boot() throws Exception {
        Path dir = Files.createTempDirectory("velratro-test");
        System.setProperty("host.gameDir", dir.toString());
        mc = class_310.boot();
        mc.field_1687 = new class_638();
        GuiSettings.animations.value = false;
    }

    /** VR-J1: the module browser's fuzzy search finds a module by a misspelt part of its name. */
    @Test
    void VR_J1_searchFindsModules() {
        List<Module> hits = ModuleManager.search("trajectory", 0);
        assertInstanceOf(Trajectory.class, hits.get(0));
        assertFalse(ModuleManager.search("", 2).isEmpty());
    }

    /** VR-J24: in English, the unbound key chip and every server helper's description, setting names and choices read in English. */
    @Test
    void VR_J24_englishCoversTheKeyChipAndServerHelpers() {
        GuiSettings.language.index = 1;
        try {
            assertEquals("None", Lang.tr("Нет"));
            List<String> russian = new ArrayList<>();
            for (Module m : ModuleManager.MODULES) {
                if (m.getClass().getEnclosingClass() != ServerHelpers.class) continue;
                List<String> texts = new ArrayList<>(List.of(m.name, m.description));
                for (Setting s : m.settings) {
                    texts.add(s.name);
                    if (s instanceof Setting.Mode mode) texts.addAll(List.of(mode.modes));
                }
                for (String t : texts) if (Lang.tr(t).matches("(?s).*[А-Яа-яЁё].*")) russian.add(t);
            }
            assertEquals(List.of(), russian);
        } finally {
            GuiSettings.language.index = 0;
        }
    }

    /** VR-J5: a module toggle is saved to velratro.json and read back. */
    @Test
    void VR_J5_configRoundTrip() {
        Module m = ModuleManager.MODULES.stream().filter(x -> x instanceof Trajectory).findFirst().orElseThrow();
        boolean was = m.enabled;
        m.enabled = !was;
        BlConfig.save();
        m.enabled = was;
        BlConfig.load();
        assertEquals(!was, m.enabled);
    }

    /** VR-J22: a notice is queued for drawing unless notices are off (drawing itself needs the texture mixin). */
    @Test
    void VR_J22_toastsHonourSetting() throws Exception {
        java.lang.reflect.Field f = Toasts.class.getDeclaredField("SHOWN");
        f.setAccessible(true);
        List<?> shown = (List<?>) f.get(null);
        int before = shown.size();
        GuiSettings.toasts.value = false;
        Toasts.show("Скрыто");
        assertEquals(before, shown.size());
        GuiSettings.toasts.value = true;
        Toasts.show("Сохранено", Toasts.Kind.SUCCESS);
        assertEquals(Math.min(4, before + 1), shown.size());
    }

    /** VR-J80: the predicted path falls under gravity and ends on the first solid block. */
    @Test
    void VR_J80_trajectoryLandsOnBlock() throws Exception {
        Method path = Trajectory.class.getDeclaredMethod("path", class_310.class, class_243.class, class_243.class, Trajectory.Kind.class);
        path.setAccessible(true);
        net.minecraft.class_2680 stone = new net.minecraft.class_2680(null, false, false, true, null, null);
        for (int x = -2; x < 60; x++) mc.field_1687.blocks.put(new class_2338(x, 59, 0), stone);
        @SuppressWarnings("unchecked")
        List<class_243> pts = (List<class_243>) path.invoke(null, mc, new class_243(0, 64, 0), new class_243(1, 0.5, 0), Trajectory.Kind.PEARL);
        class_243 end = pts.get(pts.size() - 1);
        assertTrue(end.field_1352 > 3, "flies forward");
        assertEquals(59, class_2338.method_49638(end).method_10264(), "stops in the first solid block");
    }

    /** VR-F2: the version is read from this mod's descriptor (id velratro), not the old id. */
    @Test
    void VR_F2_versionFromOwnDescriptor() {
        assertEquals("1.0.0", VersionCheck.currentVersion());
    }

    /** VR-F4: the vanilla options screen is grouped by its title key, not by its (intermediary) class name. */
    @Test
    void VR_F4_sectionFromTitleKey() throws Exception {
        class_437 video = new class_437(class_2561.method_43471("options.videoTitle")) { };
        MenuBase menu = new com.velratro.menu.BlVanillaMenu(video);
        Method section = menu.getClass().getDeclaredMethod("sectionId");
        section.setAccessible(true);
        assertEquals("video", section.invoke(menu));
    }

    /**
     * VR-F1 and VR-F5: the trajectory option preview takes every colour of the module (Palette indices, beyond the
     * crosshair's 8). Drawing stops later at the texture accessor (no mixins in the stand-in), never at an index.
     */
    @Test
    void VR_F1_F5_trajectoryPreviewAllColours() throws Exception {
        Trajectory t = Trajectory.INSTANCE;
        Method m = null;
        for (Method x : Class.forName("com.velratro.gui.Previews").getDeclaredMethods()) if (x.getName().equals("trajectory")) m = x;
        assertNotNull(m);
        m.setAccessible(true);
        for (int i = 0; i < t.color.modes.length; i++) {
            try {
                m.invoke(null, new class_332(), com.velratro.gui.Theme.current(), t, t.color, i, 0f, 0f, 200f, 120f, 1f);
            } catch (java.lang.reflect.InvocationTargetException e) {
                assertInstanceOf(ClassCastException.class, e.getCause(), "colour " + i);
            }
        }
    }

    /** VR-J4: a 64x32 texture, as diamond armour's, is read at its own rows: the body's back, seen at v 26.5, shows row 26. */
    @Test
    void VR_J4_modelPreviewReadsA64By32TextureAtItsRows() throws Exception {
        int[] rows = new int[64 * 32];
        for (int i = 0; i < rows.length; i++) rows[i] = 0xFF000000 | i / 64;
        var make = com.velratro.gui.Model3D.Tex.class.getDeclaredConstructor(int.class, int.class, int[].class, int.class);
        make.setAccessible(true);
        int[] px = new com.velratro.gui.Model3D().humanoid(make.newInstance(64, 32, rows, 0), 0, 0)
                .render(32, 40, new com.velratro.gui.Model3D.View(0, 0, 1, 16, 40), 0, 0);
        assertEquals(26, px[22 * 32 + 16] & 0xFF);
    }

    /** VR-J4: the grass block preview shows a 16 px block texture whole: its face to the viewer holds all 256 texels. */
    @Test
    void VR_J4_grassBlockPreviewShowsTheWholeTexture() {
        int[] px = new com.velratro.gui.Model3D().grassBlock().render(32, 32, new com.velratro.gui.Model3D.View(0, 0, 2, 16, 16), 0, 0);
        assertEquals(256, java.util.Arrays.stream(px).filter(c -> c != 0).distinct().count());
    }

    /** VR-J12: "add server" asks for name and address, refuses an invalid address, and saves a valid one to the list. */
    @Test
    void VR_J12_addServerSavesToList() throws Exception {
        com.velratro.menu.MultiplayerScreen screen = new com.velratro.menu.MultiplayerScreen(null);
        mc.method_1507(screen);
        Method add = screen.getClass().getDeclaredMethod("addServer");
        add.setAccessible(true);
        add.invoke(screen);
        net.minecraft.class_641 saved = new net.minecraft.class_641(mc);
        saved.method_2981();
        int before = saved.method_2984();
        screen.method_25404(new net.minecraft.class_11908(258, 0, 0));
        for (int c : "127.0.0.1:99999".codePoints().toArray()) screen.method_25400(new net.minecraft.class_11905(c, 0));
        screen.method_25404(new net.minecraft.class_11908(257, 0, 0));
        saved.method_2981();
        assertEquals(before, saved.method_2984(), "port out of range is refused");
        for (int i = 0; i < 3; i++) screen.method_25404(new net.minecraft.class_11908(259, 0, 0));
        screen.method_25404(new net.minecraft.class_11908(257, 0, 0));
        saved.method_2981();
        assertEquals("127.0.0.1:99", saved.method_2982(saved.method_2984() - 1).field_3761);
    }

    /**
     * VR-J23: the update check asks the relay (a local stand-in) and keeps the offered version; nothing is written to mods/
     * without a jar; with one, it is downloaded into mods/. A second start in the same game folder points the relay setting at its own relay.
     */
    @Test
    void VR_J23_versionCheckAsksTheRelay() throws Exception {
        Path game = Path.of(System.getProperty("host.gameDir"));
        relay.VelratroRelay.startFor(game).stop();
        relay.VelratroRelay r = relay.VelratroRelay.startFor(game);
        try {
            r.version = "9.9.9";
            java.lang.reflect.Field checked = VersionCheck.class.getDeclaredField("checked");
            checked.setAccessible(true);
            checked.set(null, false);
            VersionCheck.checkAsync();
            for (int i = 0; i < 100 && VersionCheck.latest() == null; i++) Thread.sleep(50);
            assertEquals("9.9.9", VersionCheck.latest().version());
            Thread.sleep(300);
            assertFalse(Files.exists(game.resolve("mods/velratro-9.9.9.jar")));
            // A jar put in the game folder's relay/ is offered and downloaded into mods/.
            r.version = null;
            Files.createDirectories(game.resolve("relay"));
            try (var zip = new java.util.zip.ZipOutputStream(Files.newOutputStream(game.resolve("relay/velratro-9.9.10.jar")))) {
                zip.putNextEntry(new java.util.zip.ZipEntry("fabric.mod.json"));
                zip.write("{}".getBytes());
            }
            checked.set(null, false);
            VersionCheck.checkAsync();
            for (int i = 0; i < 100 && !VersionCheck.updateRequired(); i++) Thread.sleep(50);
            assertTrue(Files.exists(game.resolve("mods/velratro-9.9.10.jar")));
        } finally {
            r.stop();
            Files.deleteIfExists(game.resolve("relay/velratro-9.9.10.jar"));
            Files.deleteIfExists(game.resolve("mods/velratro-9.9.10.jar"));
            java.lang.reflect.Field ready = VersionCheck.class.getDeclaredField("updateReady");
            ready.setAccessible(true);
            ready.set(null, false);
        }
    }
}
