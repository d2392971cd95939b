/*
 * Exercises the onboarding module through the client's screen stack. Walkthroughs and the
 * first-join chooser are driven by pressing their buttons, and the what's-new popup by its tick.
 * The scene pane and miniature art are drawn into a GuiGraphicsExtractor, and the tests check what
 * it recorded. tour() keeps each provider's done flag in a one-element array the test holds, so a
 * markDone() from a screen can still be read after that screen has closed. press() acts on
 * Screens.current(), so each step clicks on whatever screen the previous press left open.
 */
package com.telrario.common.onboarding;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.onboarding.neoforge.OnboardingNeoForge;
import com.telrario.common.onboarding.scene.SceneBlock;
import com.telrario.common.onboarding.scene.ScenePipState;
import com.telrario.common.onboarding.scene.SceneVisual;
import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Screens;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class OnboardingJobsTest {
    /**
     * pending() is the negation of done[0] and markDone() sets it, so a call from any screen flips
     * pending to false. pages() gives one page per string whatever start it gets, so tour("pages",
     * done, "One", "Two") has two pages.
     */
    static OnboardingProvider tour(String id, boolean[] done, String... pages) {
        return new OnboardingProvider() {
            public String id() { return id; }
            public Component name() { return Component.literal(id); }
            public Component summary() { return Component.literal("About " + id); }
            public boolean pending() { return !done[0]; }
            public void markDone() { done[0] = true; }
            public List<OnboardingPage> pages(String start) {
                return java.util.Arrays.stream(pages).map(p -> OnboardingPage.of(Component.literal(p))).toList();
            }
        };
    }

    /** TR-J64: a pending walkthrough opens on a tick of the onboarding start. */
    @Test
    void TR_J64_pendingWalkthroughOpensOnATick() {
        boolean[] done = {false};
        Onboarding.register(tour("tour", done, "Welcome"));
        var mc = net.minecraft.client.Minecraft.getInstance();
        mc.level = new net.minecraft.client.multiplayer.ClientLevel();
        mc.player = new net.minecraft.client.player.LocalPlayer(mc.level,
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Dev"), new net.minecraft.client.multiplayer.ClientPacketListener(mc.level));
        // Constructing the entry with a fresh mod bus hooks up its listeners. The tick below is
        // posted on the global NeoForge bus, not on this mod bus.
        new OnboardingNeoForge(BusBuilder.builder().build());
        assertFalse(Screens.current() instanceof OnboardingScreen);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(Screens.current() instanceof OnboardingScreen, String.valueOf(Screens.current()));
    }

    @Test
    void glyphMasksAreRectangular() {
        for (String[] mask : List.of(OnboardingGlyphs.CURSOR, OnboardingGlyphs.FILE, OnboardingGlyphs.FOLDER, OnboardingGlyphs.GLOBE,
                OnboardingGlyphs.DROP, OnboardingGlyphs.AIR, OnboardingGlyphs.CHECK, OnboardingGlyphs.LAYERS, OnboardingGlyphs.LIST)) {
            // The regex uses +, so an empty row fails as well as a stray character or a width
            // unlike row 0; the failing row is the message.
            for (String row : mask) assertTrue(row.length() == mask[0].length() && row.matches("[#o.]+"), row);
        }
    }

    record News(String id, boolean returning, List<WhatsNew.Change> changes) implements WhatsNew.Provider {
        public Component name() { return Component.literal(id); }
        public void save() { }
    }

    /** TR-J67: unseen changes of a returning mod pop up once; Done records them, and a quiet mod's are seen at once. */
    @Test
    void TR_J67_whatsNewOpensOnceAndDoneMarksSeen() {
        // The nanoTime suffix gives this run change ids that no earlier run registered.
        String run = Long.toString(System.nanoTime());
        WhatsNew.register(new News("loud", true, List.of(WhatsNew.Change.info("a" + run, Component.literal("A"), Component.literal("New A")))));
        WhatsNew.register(new News("quiet", false, List.of(WhatsNew.Change.info("b" + run, Component.literal("B"), Component.literal("New B")))));
        WhatsNew.tick(net.minecraft.client.Minecraft.getInstance());
        var screen = Screens.current();
        assertTrue(screen instanceof WhatsNewScreen, String.valueOf(screen));
        press("Done");
        assertFalse(Screens.current() instanceof WhatsNewScreen);
        assertTrue(WhatsNew.unseen().isEmpty());
    }

    /**
     * Every child is cast to AbstractWidget, and a missing label fails with an AssertionError
     * naming it. The click lands two pixels inside the widget's top-left corner, and the press is
     * followed by a release.
     */
    static void press(String label) {
        var screen = Screens.current();
        var button = screen.children().stream().map(net.minecraft.client.gui.components.AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals(label)).findFirst().orElseThrow(() -> new AssertionError(label));
        var e = new net.minecraft.client.input.MouseButtonEvent(button.getX() + 2, button.getY() + 2, new net.minecraft.client.input.MouseButtonInfo(0, 0));
        screen.mouseClicked(e, false);
        screen.mouseReleased(e);
    }

    /** TR-J65: the walkthrough turns its pages with Next and Back, and Done on the last page marks it done and closes. */
    @Test
    void TR_J65_walkthroughPagesAndDone() {
        boolean[] done = {false};
        OnboardingProvider tour = tour("pages", done, "One", "Two");
        Screens.open(new OnboardingScreen(tour, null, null));
        // Next, Back, Next ends on page Two, the last of two, where the button reads Done; done
        // stays false until that is pressed.
        press("Next");
        press("Back");
        press("Next");
        assertFalse(done[0]);
        press("Done");
        assertTrue(done[0]);
        assertFalse(Screens.current() instanceof OnboardingScreen);
    }

    /** TR-J66: the first-join chooser skips one tour, starts the other, and closes once none is pending. */
    @Test
    void TR_J66_chooserSkipsOneTourAndStartsTheOther() {
        boolean[] a = {false}, b = {false};
        Screens.open(new OnboardingChooserScreen(null, List.of(tour("a", a, "A"), tour("b", b, "B"))));
        // findFirst takes the first Skip in child order, here tour a's. a is marked done without
        // its walkthrough opening, and the chooser stays because b is still pending.
        press("Skip");
        assertTrue(a[0] && !b[0]);
        assertTrue(Screens.current() instanceof OnboardingChooserScreen);
        // Start opens b's one-page walkthrough, which already shows Done. Pressing it marks b, and
        // with nothing pending both screens close.
        press("Start");
        press("Done");
        assertTrue(b[0]);
        assertFalse(Screens.current() instanceof OnboardingChooserScreen || Screens.current() instanceof OnboardingScreen);
    }

    /** TR-J68: a scene pane submits its state, which the renderer the onboarding start registers draws as cutout and translucent geometry. */
    @Test
    @SuppressWarnings("unchecked")
    void TR_J68_scenePaneIsDrawnByTheRegisteredRenderer() {
        var bus = BusBuilder.builder().build();
        new OnboardingNeoForge(bus);
        bus.post(new net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent());
        var g = new net.minecraft.client.gui.GuiGraphicsExtractor(320, 240);
        var blocks = List.of(SceneBlock.solid(Blocks.STONE.defaultBlockState(), 0, 0, 0), SceneBlock.ghost(Blocks.GLASS.defaultBlockState(), 1, 0, 0));
        SceneVisual.of(new float[] {0, 0, 0, 2, 1, 1}, ms -> blocks).render(ExtractorGfx.of(g), null, 10, 10, 120, 80, 0L);
        var state = (ScenePipState) g.guiRenderState.picturesInPicture.getFirst();
        var storage = new net.minecraft.client.renderer.SubmitNodeStorage();
        // The renderer is looked up by the state's class in the event's registry, so this works
        // only after the event posted above reached the entry. try-with-resources closes it.
        try (var r = (net.minecraft.client.gui.render.pip.PictureInPictureRenderer<ScenePipState>)
                net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent.RENDERERS.get(ScenePipState.class).get()) {
            r.prepare(state, storage);
        }
        assertEquals(2, storage.size());
    }

    /** TR-J69: the miniature fits the sample into the frame, centred and clipped; the pointer and mouse are drawn. */
    @Test
    void TR_J69_miniatureFitsTheSampleAndTheCursorIsDrawn() {
        // Read as a 200 by 100 frame at the origin and a 400 by 100 sample, the scale is
        // min(200/400, 100/100) = 0.5. The sample shrinks to 200 by 50, and centring it in the
        // frame's height moves it down (100 - 50) / 2 = 25.
        var g = new net.minecraft.client.gui.GuiGraphicsExtractor(320, 240);
        var corner = new org.joml.Vector2f();
        float s = PageArt.miniature(ExtractorGfx.of(g), 0, 0, 200, 100, 400, 100,
                (c, look) -> ExtractorGfx.unwrap(c).pose().transformPosition(400, 100, corner));
        assertEquals(0.5f, s);
        assertEquals(new org.joml.Vector2f(200, 75), corner);
        assertTrue(g.scissors.isEmpty());
        int fills = g.fills, blits = g.blits;
        PageArt.pointer(ExtractorGfx.of(g), 10, 10, true);
        PageArt.mouse(ExtractorGfx.of(g), 0, 50, OnboardingIcons.MOUSE_LEFT);
        assertTrue(g.fills > fills + 1 && g.blits == blits + 1, g.fills + " fills, " + g.blits + " blits");
    }
}
