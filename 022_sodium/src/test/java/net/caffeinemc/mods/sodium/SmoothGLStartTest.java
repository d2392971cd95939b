/*
 * Exercises SmoothGL through the started game, frame by frame. Each test drives frames, key
 * presses or reflective calls through the SmoothGLGame helper and then checks the singletons and
 * counters those paths feed. The tests share global state: one player, the client's screen, and
 * the HUD, overlay and config singletons. For that reason several tests first bring a toggle to a
 * known state instead of assuming one. Classes the mixins patch come from the mixin-applying
 * loader, so this class reaches them by name and reflection.
 */
package net.caffeinemc.mods.sodium;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.caffeinemc.mods.sodium.client.compatibility.workarounds.Workarounds;
import net.caffeinemc.mods.sodium.client.render.texture.SpriteContentsExtension;
import net.caffeinemc.mods.sodium.client.smoothgl.cache.L3Cache;
import net.caffeinemc.mods.sodium.client.smoothgl.config.SmoothGLConfig;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.foliage.GrassClustering;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.gui.V5SettingsManager;
import net.caffeinemc.mods.sodium.client.smoothgl.v5.profiling.DebugOverlay;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.predictive.PredictiveMeshingSystem;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.translucent.SmoothGLTranslucentSortScheduler;
import net.caffeinemc.mods.sodium.client.smoothgl.v6.upload.UploadSmoothingScheduler;
import net.caffeinemc.mods.sodium.client.smoothgl.v62.budget.FrameBudgetBroker;
import net.caffeinemc.mods.sodium.client.smoothgl.v65.gui.PerformanceHUD;
import net.caffeinemc.mods.sodium.client.smoothgl.v65.gui.SmoothGLV65GUI;
import net.caffeinemc.mods.sodium.fabric.SodiumPreLaunch;
import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4076;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_757;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;

/** The jobs the start reaches: pre-launch, and the mixins on the render-section manager, keyboard and HUD, frame by frame. */
class SmoothGLStartTest {
    /**
     * Calling frame first forces SmoothGLGame's setup, which puts a player into the client when
     * none is there, so PLAYER is never read before one exists.
     */
    private static final class_746 PLAYER = player();

    private static class_746 player() {
        SmoothGLGame.frame();
        return class_310.method_1551().field_1724;
    }

    /**
     * The method is looked up by name and signature on the manager's runtime class, which comes
     * from the mixin-applying loader; the arguments are section coordinates and true.
     */
    private static void rebuild(int x, int y, int z) throws ReflectiveOperationException {
        Object rsm = SmoothGLGame.manager();
        rsm.getClass().getMethod("scheduleRebuild", int.class, int.class, int.class, boolean.class).invoke(rsm, x, y, z, true);
    }

    @Test
    void SG_J1_preLaunchInitsWorkarounds() {
        new SodiumPreLaunch().onPreLaunch();
        assertTrue(Workarounds.isInitialized());
    }

    @Test
    void SG_J16_bootstrapAppliesSettingsAndL3Config_F6_F7() {
        // Clustering is switched off both in the settings and in the clusterer itself before the
        // frame, so the state that frame applies is known.
        V5SettingsManager.getInstance().setSetting("grass_clustering", false);
        GrassClustering.getInstance().disable();
        GrassClustering.getInstance().clearFrame();
        // A new world is installed so the following frame runs against a freshly joined level.
        class_310.method_1551().field_1687 = new class_638();
        SmoothGLGame.frame();
        V5SettingsManager.getInstance().setSetting("grass_clustering", true);
        GrassClustering.getInstance().addBlade(1, 64, 1, 1, 0);
        // The setting was turned on only after the bootstrap frame, so the clusterer keeps the
        // disabled state that frame applied, and the added blade forms no cluster.
        assertTrue(GrassClustering.getInstance().getClusters().isEmpty());
        assertTrue(L3Cache.isEnabled());
        assertNotEquals(Integer.MAX_VALUE, UploadSmoothingScheduler.getInstance().getResultBudget(false, 0));
    }

    @Test
    void SG_J2_buildResultsBeyondTheBudgetStayQueued() throws ReflectiveOperationException {
        // Queues 54 rebuilds in one go (x from -4 to 4 times y from 0 to 5, all at z = 4) before a
        // single frame runs.
        for (int x = -4; x <= 4; x++) for (int y = 0; y < 6; y++) rebuild(x, y, 4);
        String line = SmoothGLGame.frame().stream().filter(s -> s.contains("results waiting")).findFirst().orElseThrow();
        // The regex keeps only the number before "results waiting", so a line ending ", 12 results
        // waiting" parses to 12; a line of another shape is left whole and parseInt throws.
        int waiting = Integer.parseInt(line.replaceAll(".*, (\\d+) results waiting", "$1"));
        assertTrue(waiting > 0, line);
    }

    @Test
    void SG_J3_cameraVelocity_F5_budgetsRecomputedEachFrame() {
        // The frame id is read first so the check is relative: two frames later it must be exactly
        // two higher.
        long frame = FrameBudgetBroker.getInstance().current().frameId();
        // Moving 3 blocks along x between frames gives the predictive system a displacement to
        // turn into a speed.
        PLAYER.x += 3;
        SmoothGLGame.frame();
        PLAYER.x += 3;
        SmoothGLGame.frame();
        assertTrue(PredictiveMeshingSystem.getInstance().getCameraSpeed() > 0);
        assertEquals(frame + 2, FrameBudgetBroker.getInstance().current().frameId());
    }

    @Test
    void SG_J4_sortTriggersThrottled_F4_sortedSectionsWaitTheirTurn() {
        for (int i = 0; i < 6; i++) SmoothGLGame.frame();
        var before = SmoothGLTranslucentSortScheduler.getInstance().snapshotStats();
        // Eight frames, each 2 blocks further along z, must produce both accepted and rejected
        // sort triggers, meaning throttling turned some of them away.
        for (int i = 0; i < 8; i++) {
            PLAYER.z += 2;
            SmoothGLGame.frame();
        }
        var after = SmoothGLTranslucentSortScheduler.getInstance().snapshotStats();
        assertTrue(after.accepted() > before.accepted());
        assertTrue(after.rejected() > before.rejected());
    }

    @Test
    void SG_J5_nearImportantRebuildGoesBeforeTheQueue() throws ReflectiveOperationException {
        // These coordinates put the player inside section 0 4 0 (70.4 / 16 rounds down to 4). The
        // block at 8 70 8 therefore lies in the camera's own section, while 56 70 56 lies in
        // section 3 4 3.
        PLAYER.x = 8.5;
        PLAYER.y = 70.4;
        PLAYER.z = 8.5;
        SmoothGLGame.frame();
        // Blocks changed by the server, as the client's world hands them to the level renderer: far (section 3 4 3) and near.
        class_2680 stone = new class_2680(null, false, false, true, null, null);
        class_310.method_1551().field_1687.method_41928(new class_2338(56, 70, 56), stone, 19);
        class_310.method_1551().field_1687.method_41928(new class_2338(8, 70, 8), stone, 19);
        Object rsm = SmoothGLGame.manager();
        Map<?, ?> sections = (Map<?, ?>) SmoothGLGame.field(rsm, "sectionByPosition");
        // The near change must already be marked as an important rebuild before any submission.
        assertEquals("IMPORTANT_REBUILD", String.valueOf(SmoothGLGame.call(sections.get(class_4076.method_18685(0, 4, 0)), "getPendingUpdate")));
        Method submit = Arrays.stream(rsm.getClass().getDeclaredMethods()).filter(m -> m.getName().equals("submitSectionTasks")).findFirst().orElseThrow();
        submit.setAccessible(true);
        var collector = submit.getParameterTypes()[0].getConstructor(int.class, Consumer.class);
        Consumer<Object> sink = r -> { };
        // The first collector is built with 10 and the other two with 0, and all three drop their
        // results. Afterwards the near section's pending update must be taken while the far one
        // still waits.
        submit.invoke(rsm, collector.newInstance(10, sink), collector.newInstance(0, sink), collector.newInstance(0, sink));
        assertNull(SmoothGLGame.call(sections.get(class_4076.method_18685(0, 4, 0)), "getPendingUpdate"));
        assertNotNull(SmoothGLGame.call(sections.get(class_4076.method_18685(3, 4, 3)), "getPendingUpdate"));
    }

    /** SG-J7: in the game renderer's level pass the latch hook runs after this frame's camera and projection are set, before the level renderer draws. */
    @Test
    void SG_J7_latchHookFollowsTheFramesCameraAndProjection() throws Exception {
        // The game renderer's bytes go through the mixin loader's transform, so the instructions
        // read below are the patched ones.
        ClassLoader knot = KnotClassLoader.get("smoothgl.mixins.json");
        Method transform = knot.getClass().getDeclaredMethod("transform", String.class, byte[].class);
        transform.setAccessible(true);
        ClassNode renderer = new ClassNode();
        try (InputStream in = class_757.class.getResourceAsStream("class_757.class")) {
            new ClassReader((byte[]) transform.invoke(knot, class_757.class.getName(), in.readAllBytes())).accept(renderer, 0);
        }
        List<String> calls = new ArrayList<>();
        for (AbstractInsnNode i : renderer.methods.stream().filter(m -> m.name.equals("method_3188")).findFirst().orElseThrow().instructions) {
            // A call is recorded as "latch" whenever its name contains the handler name, so the
            // lookup below doesn't depend on what surrounds that name.
            if (i instanceof MethodInsnNode call) calls.add(call.name.contains("captureRenderStart") ? "latch" : call.name);
        }
        int latch = calls.indexOf("latch");
        // indexOf returns -1 for an absent call, so a missing latch fails the first two
        // comparisons and a missing level-render call fails the last.
        assertTrue(calls.indexOf("method_19321") < latch && calls.indexOf("method_22973") < latch && latch < calls.indexOf("method_22710"), calls.toString());
    }

    @Test
    void SG_J13_chestsStillDrawnWithFastChestsOn() throws ReflectiveOperationException {
        // The chest renderer is loaded through the mixin loader so its hook reads the flag set
        // below.
        Class<?> type = Class.forName("net.minecraft.class_826", true, KnotClassLoader.get("smoothgl.mixins.json"));
        Object renderer = type.getConstructor().newInstance();
        SmoothGLV65GUI.enableFastChests = true;
        // The render method is called with nulls and zeros; its public rendered counter must then
        // read 1, so the chest is still drawn once with fast chests on.
        Arrays.stream(type.getMethods()).filter(m -> m.getName().equals("method_3569")).findFirst().orElseThrow()
            .invoke(renderer, null, 0f, null, null, 0, 0);
        assertEquals(1, type.getField("rendered").getInt(renderer));
    }

    @Test
    void SG_J35_hudShowsSortAndStabilityLines() {
        // F7 is pressed only when the HUD is hidden, so it ends visible whatever an earlier test
        // left.
        if (!PerformanceHUD.getInstance().isVisible()) SmoothGLGame.press(GLFW.GLFW_KEY_F7);
        List<String> drawn = SmoothGLGame.frame();
        assertTrue(drawn.stream().anyMatch(l -> l.startsWith("V6.1 Sort: accepted=")), drawn.toString());
        assertTrue(drawn.stream().anyMatch(l -> l.startsWith("Smoothed FPS: ")), drawn.toString());
    }

    @Test
    void SG_J37_disableAllFromTheMenuStopsTheL3Observer() {
        // F10 opens the toggle menu, 0 is taken there as disable-all, and F10 closes it again.
        SmoothGLGame.press(GLFW.GLFW_KEY_F10);
        SmoothGLGame.press(GLFW.GLFW_KEY_0);
        SmoothGLGame.press(GLFW.GLFW_KEY_F10);
        long hits = L3Cache.hits();
        SmoothGLGame.frame();
        SmoothGLGame.frame();
        // Defaults and the L3 flag are restored before the assertion, so a failure doesn't leave
        // later tests running with everything off.
        SmoothGLConfig.getInstance().resetToDefaults();
        SmoothGLConfig.getInstance().l3CacheEnabled = true;
        // Two frames after disabling must leave the hit count exactly where it was.
        assertEquals(hits, L3Cache.hits());
    }

    @Test
    void SG_J6_sectionGraphVersionFollowsChunkLoads() throws ReflectiveOperationException {
        Object rsm = SmoothGLGame.manager();
        // The graph lives in a field the mixin adds to the manager, found by its prefixed name.
        Object graph = SmoothGLGame.field(rsm, "smoothgl$graph");
        int version = (int) SmoothGLGame.call(graph, "getVersion");
        // Adding one chunk column must raise the graph version by exactly one.
        rsm.getClass().getMethod("onChunkAdded", int.class, int.class).invoke(rsm, 9, 9);
        assertEquals(version + 1, (int) SmoothGLGame.call(graph, "getVersion"));
    }

    @Test
    void SG_J21_renderListsAreTheCullersVisibleSections_F12() {
        SmoothGLGame.frame();
        List<?> sections = (List<?>) SmoothGLGame.call(SmoothGLGame.call(SmoothGLGame.manager(), "getRenderLists"), "sections");
        // The camera's section y is derived from eye height, 1.62 above the feet, floored to a
        // block and shifted right by 4. At y 70.4 that gives 72.02, block 72, section 4.
        int cameraY = (int) Math.floor(PLAYER.method_23318() + 1.62) >> 4;
        assertFalse(sections.isEmpty());
        // Every listed section must lie within 4 sections of the camera vertically.
        for (Object s : sections) assertTrue(Math.abs((int) SmoothGLGame.call(s, "getChunkY") - cameraY) <= 4);
    }

    @Test
    void SG_J10_f8OpensAndClosesSettings_f7TogglesHud_F1_F2() {
        class_310 mc = class_310.method_1551();
        // Clearing the screen first makes the first F8 press open the settings rather than close
        // them.
        mc.method_1507(null);
        SmoothGLGame.press(GLFW.GLFW_KEY_F8);
        assertInstanceOf(SmoothGLV65GUI.class, mc.field_1755);
        SmoothGLGame.press(GLFW.GLFW_KEY_F8);
        assertNull(mc.field_1755);
        // The HUD state is recorded rather than assumed, since other tests leave it either way.
        boolean hud = PerformanceHUD.getInstance().isVisible();
        SmoothGLGame.press(GLFW.GLFW_KEY_F7);
        assertNotEquals(hud, PerformanceHUD.getInstance().isVisible());
    }

    @Test
    void SG_J12_hudDrawsPerformanceLines_F10_debugOverlayWithF9() {
        if (!PerformanceHUD.getInstance().isVisible()) SmoothGLGame.press(GLFW.GLFW_KEY_F7);
        // The profiler header must appear as a whole drawn line.
        assertTrue(SmoothGLGame.frame().contains("SmoothGL V4 Profiler"));
        if (!DebugOverlay.getInstance().isVisible()) SmoothGLGame.press(GLFW.GLFW_KEY_F9);
        List<String> drawn = SmoothGLGame.frame();
        // The frame is captured before this second F9 press, so the overlay was on for that frame
        // and is switched back off afterwards.
        SmoothGLGame.press(GLFW.GLFW_KEY_F9);
        assertTrue(drawn.contains("=== SmoothGL V5 Debug Overlay ==="), drawn.toString());
    }

    @Test
    void SG_J34_hudProfilerLinesShowTheFramesDrawn() {
        if (!PerformanceHUD.getInstance().isVisible()) SmoothGLGame.press(GLFW.GLFW_KEY_F7);
        // The first frame is drawn and discarded; only the second frame's "Frame: " line is
        // checked.
        SmoothGLGame.frame();
        List<String> drawn = SmoothGLGame.frame();
        String line = drawn.stream().filter(l -> l.startsWith("Frame: ")).findFirst().orElseThrow();
        assertFalse(line.endsWith("(0 FPS)"), line);
    }

    @Test
    void SG_J36_toggleMenuTakesNumberKeysWhileOpen_F11() {
        SmoothGLConfig config = SmoothGLConfig.getInstance();
        // The ring flag is recorded first; F10 then opens the menu and the 1 key must flip the
        // flag.
        boolean ring = config.uploadRingEnabled;
        SmoothGLGame.press(GLFW.GLFW_KEY_F10);
        SmoothGLGame.press(GLFW.GLFW_KEY_1);
        assertNotEquals(ring, config.uploadRingEnabled);
        // This F10 closes the menu, so the next 1 must be ignored and the flag must stay flipped.
        SmoothGLGame.press(GLFW.GLFW_KEY_F10);
        SmoothGLGame.press(GLFW.GLFW_KEY_1);
        assertNotEquals(ring, config.uploadRingEnabled);
    }

    @Test
    void SG_J18_identicalUploadsCountAsL3Hits() {
        // The count is taken before two frames, and any rise afterwards passes.
        long hits = L3Cache.hits();
        SmoothGLGame.frame();
        SmoothGLGame.frame();
        assertTrue(L3Cache.hits() > hits);
    }

    @Test
    void SG_J20_spriteContentsCarryTheActiveAndAnimationFlags() throws ReflectiveOperationException {
        ClassLoader knot = KnotClassLoader.get("smoothgl.mixins.json");
        // The sprite class and its nested animation type are loaded through the mixin loader, and
        // the constructor receives a null animation.
        Class<?> animation = Class.forName("net.minecraft.class_7764$class_5790", true, knot);
        Object sprite = Class.forName("net.minecraft.class_7764", true, knot).getConstructor(animation).newInstance((Object) null);
        SpriteContentsExtension extension = (SpriteContentsExtension) sprite;
        // Built with a null animation, the sprite must report no animation; once set active, it
        // must report active.
        assertFalse(extension.sodium$hasAnimation());
        extension.sodium$setActive(true);
        assertTrue(extension.sodium$isActive());
    }
}
