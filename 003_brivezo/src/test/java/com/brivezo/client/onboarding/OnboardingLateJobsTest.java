/*
 * Draws the tour's scenes into fresh extractors at chosen times t and inspects what was recorded.
 * For the house scene it counts blocks in the picture-in-picture state. For MenuDemo it reads the
 * drawn text. Every scene is expected to add exactly one picture-in-picture entry per draw at
 * every sampled time.
 */
package com.brivezo.client.onboarding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.brivezo.BuildprintStartTest;
import com.telrario.common.onboarding.OnboardingVisual;
import com.telrario.common.onboarding.scene.SceneBlock;
import com.telrario.common.onboarding.scene.ScenePipState;
import com.telrario.common.ui.ExtractorGfx;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Host;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The tour's animated pages, drawn at chosen times. */
class OnboardingLateJobsTest {
    @BeforeAll
    static void start() throws Exception {
        // The scenes need the started game's client and font before drawing.
        BuildprintStartTest.started();
    }

    /** The house blocks drawn solid (grass floor left out) at {@code t}. */
    private static long solidHouse(long t) {
        GuiGraphicsExtractor g = new GuiGraphicsExtractor(320, 240);
        BuildprintScenes.house().render(ExtractorGfx.of(g), Minecraft.getInstance().font, 0, 0, 100, 100, t);
        // The house scene is expected to record its blocks in the first picture-in-picture entry.
        List<SceneBlock> blocks = ((ScenePipState) g.guiRenderState.picturesInPicture.get(0)).blocks();
        // Only alpha 255 counts as solid, so ghost blocks drawn with lower alpha are left out of
        // the count.
        return blocks.stream().filter(b -> b.alpha() == 255 && !b.state().is(Blocks.GRASS_BLOCK)).count();
    }

    /** Draws the menu demo at {@code t} and returns the text it drew. */
    private static List<String> demo(OnboardingVisual v, long t) {
        // The result is dropped so the second call returns only this draw's text.
        Host.takeDrawn();
        v.render(ExtractorGfx.of(new GuiGraphicsExtractor(320, 240)), Minecraft.getInstance().font, 0, 0, 226, 140, t);
        return Host.takeDrawn();
    }

    @Test
    void BB_J112_houseRisesFromGhostsAndMenuDemoCountsAutoPlace() {
        assertEquals(0, solidHouse(0));
        // At t = 3500 half of the 90 counted blocks are solid, at 6200 all 90 are, and by 8100 the
        // count is back to 0.
        assertEquals(45, solidHouse(900 + 2600));
        assertEquals(90, solidHouse(900 + 5200 + 100));
        assertEquals(0, solidHouse(8000 + 100), "the loop starts again");
        MenuDemo menu = new MenuDemo();
        // The second demo call only builds the failure message.
        assertTrue(demo(menu, 5200).stream().anyMatch(s -> s.contains("50%")), demo(menu, 5200).toString());
        assertTrue(demo(menu, 1000).stream().noneMatch(s -> s.contains("%")));
        // At t = 5200 the demo's active point is index 3.
        assertEquals(3, menu.activePoint(5200));
    }

    /** Every scene of the tour draws at any moment of its loop (a failing scene draws nothing). */
    @Test
    void BB_J112_everySceneDrawsThroughItsLoop() {
        List<com.telrario.common.onboarding.scene.SceneVisual> scenes = List.of(BuildprintScenes.house(), BuildprintScenes.colours(),
                BuildprintScenes.layers(), BuildprintScenes.easyPlace(), BuildprintScenes.autoAlign(3));
        for (var scene : scenes) {
            // Samples t from 0 to 19750 in steps of 250, which is 80 draws per scene. The failure
            // message names the scene's index and t.
            for (long t = 0; t < 20_000; t += 250) {
                GuiGraphicsExtractor g = new GuiGraphicsExtractor(320, 240);
                scene.render(ExtractorGfx.of(g), Minecraft.getInstance().font, 0, 0, 100, 100, t);
                assertEquals(1, g.guiRenderState.picturesInPicture.size(), scenes.indexOf(scene) + " at " + t);
            }
        }
    }
}
