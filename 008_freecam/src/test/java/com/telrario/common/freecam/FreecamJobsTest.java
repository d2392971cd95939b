package com.telrario.common.freecam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;

import org.junit.jupiter.api.Test;

class FreecamJobsTest {
    static Minecraft world() {
        Minecraft mc = Minecraft.getInstance();
        mc.level = new ClientLevel();
        mc.player = new LocalPlayer(mc.level, new GameProfile(UUID.randomUUID(), "Dev"), new ClientPacketListener(mc.level));
        mc.player.setPos(3, 70, -2);
        return mc;
    }

    @Test
    void TR_J37_freeCameraLeavesThePlayerAndComesBack() {
        Minecraft mc = world();
        FreecamController cam = new FreecamController();
        cam.begin(mc);
        assertNotSame(mc.player, mc.getCameraEntity());
        assertEquals(mc.player.position(), mc.getCameraEntity().position());
        assertTrue(mc.getCameraEntity().getId() < 0);
        cam.end(mc);
        assertSame(mc.player, mc.getCameraEntity());
    }

    @Test
    void speedStaysWithinItsRange() {
        FreecamController cam = new FreecamController();
        cam.setSpeedMultiplier(100);
        assertEquals(16, cam.speedMultiplier(), 1e-9);
        cam.setSpeedMultiplier(0);
        assertEquals(0.1, cam.speedMultiplier(), 1e-9);
    }

    @Test
    void TR_J38_frozenPlayerStopsMoving() {
        Minecraft mc = world();
        mc.player.zza = 1;
        PlayerFreeze freeze = new PlayerFreeze();
        freeze.freeze(mc);
        assertTrue(freeze.frozen());
        assertEquals(0, mc.player.zza);
        freeze.release(mc);
        assertFalse(freeze.frozen());
    }
}
