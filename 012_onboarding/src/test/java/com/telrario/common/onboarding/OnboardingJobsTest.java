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
}
