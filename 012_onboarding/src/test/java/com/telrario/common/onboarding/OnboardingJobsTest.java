package com.telrario.common.onboarding;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.onboarding.neoforge.OnboardingNeoForge;
import com.telrario.common.ui.Screens;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class OnboardingJobsTest {
    /** TR-J64: a pending walkthrough opens on a tick of the onboarding start. */
    @Test
    void TR_J64_pendingWalkthroughOpensOnATick() {
        boolean[] done = {false};
        Onboarding.register(new OnboardingProvider() {
            public String id() { return "tour"; }
            public Component name() { return Component.literal("Tour"); }
            public Component summary() { return Component.literal("A tour"); }
            public boolean pending() { return !done[0]; }
            public void markDone() { done[0] = true; }
            public List<OnboardingPage> pages(String start) { return List.of(OnboardingPage.of(Component.literal("Welcome"))); }
        });
        var mc = net.minecraft.client.Minecraft.getInstance();
        mc.level = new net.minecraft.client.multiplayer.ClientLevel();
        mc.player = new net.minecraft.client.player.LocalPlayer(mc.level,
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "Dev"), new net.minecraft.client.multiplayer.ClientPacketListener(mc.level));
        new OnboardingNeoForge(BusBuilder.builder().build());
        assertFalse(Screens.current() instanceof OnboardingScreen);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(Screens.current() instanceof OnboardingScreen, String.valueOf(Screens.current()));
    }

    @Test
    void glyphMasksAreRectangular() {
        for (String[] mask : List.of(OnboardingGlyphs.CURSOR, OnboardingGlyphs.FILE, OnboardingGlyphs.FOLDER, OnboardingGlyphs.GLOBE,
                OnboardingGlyphs.DROP, OnboardingGlyphs.AIR, OnboardingGlyphs.CHECK, OnboardingGlyphs.LAYERS, OnboardingGlyphs.LIST)) {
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
        String run = Long.toString(System.nanoTime());
        WhatsNew.register(new News("loud", true, List.of(WhatsNew.Change.info("a" + run, Component.literal("A"), Component.literal("New A")))));
        WhatsNew.register(new News("quiet", false, List.of(WhatsNew.Change.info("b" + run, Component.literal("B"), Component.literal("New B")))));
        WhatsNew.tick(net.minecraft.client.Minecraft.getInstance());
        var screen = Screens.current();
        assertTrue(screen instanceof WhatsNewScreen, String.valueOf(screen));
        press("gui.done");
        assertFalse(Screens.current() instanceof WhatsNewScreen);
        assertTrue(WhatsNew.unseen().isEmpty());
    }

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
        OnboardingProvider tour = new OnboardingProvider() {
            public String id() { return "pages"; }
            public Component name() { return Component.literal("Pages"); }
            public Component summary() { return Component.literal("Two pages"); }
            public boolean pending() { return !done[0]; }
            public void markDone() { done[0] = true; }
            public List<OnboardingPage> pages(String start) {
                return List.of(OnboardingPage.of(Component.literal("One")), OnboardingPage.of(Component.literal("Two")));
            }
        };
        Screens.open(new OnboardingScreen(tour, null, null));
        press("telrario.onboarding.next");
        press("telrario.onboarding.back");
        press("telrario.onboarding.next");
        assertFalse(done[0]);
        press("telrario.onboarding.done");
        assertTrue(done[0]);
        assertFalse(Screens.current() instanceof OnboardingScreen);
    }
}
