/*
 * Checks the free camera and its companions on a fresh client level and player. It covers
 * detaching the camera and returning it, speed clamping, freezing the player, the view remembered
 * per server with its defaults and rules, and the settings tab's forget button. world() rebuilds
 * the level and player for each test that calls it. The CameraChoice tests begin with forgetAll
 * and reset the new-server default and currentServer as they finish.
 */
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
    /**
     * Returns the client after replacing its level and player, with the player at (3, 70, -2) so
     * position checks use a point away from the origin.
     */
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
        // begin hands the camera to a separate entity at the player's position, whose id is
        // negative.
        assertNotSame(mc.player, mc.getCameraEntity());
        assertEquals(mc.player.position(), mc.getCameraEntity().position());
        assertTrue(mc.getCameraEntity().getId() < 0);
        cam.end(mc);
        assertSame(mc.player, mc.getCameraEntity());
    }

    @Test
    void speedStaysWithinItsRange() {
        FreecamController cam = new FreecamController();
        // The multiplier is kept within 0.1..16: 100 gives 16 and 0 gives 0.1.
        cam.setSpeedMultiplier(100);
        assertEquals(16, cam.speedMultiplier(), 1e-9);
        cam.setSpeedMultiplier(0);
        assertEquals(0.1, cam.speedMultiplier(), 1e-9);
    }

    @Test
    void TR_J38_frozenPlayerStopsMoving() {
        Minecraft mc = world();
        // Forward input is set first, so the freeze has something to zero.
        mc.player.zza = 1;
        PlayerFreeze freeze = new PlayerFreeze();
        freeze.freeze(mc);
        assertTrue(freeze.frozen());
        assertEquals(0, mc.player.zza);
        freeze.release(mc);
        assertFalse(freeze.frozen());
    }

    /** TR-J39: a server's answer is remembered under its normalized address; rules and the new-server default decide otherwise. */
    @Test
    void TR_J39_viewIsRememberedPerServer() {
        Minecraft mc = world();
        // The address has mixed case and surrounding spaces; it is remembered lowercased and
        // trimmed.
        mc.currentServer = new net.minecraft.client.multiplayer.ServerData("S", " Play.Example.ORG ", null);
        CameraChoice.forgetAll();
        CameraChoice.setNewServers(CameraChoice.NewServers.ASK);
        // With ASK for new servers and nothing remembered, known gives null.
        assertEquals(null, CameraChoice.known(mc));
        CameraChoice.remember(mc, CameraChoice.View.WALK);
        assertEquals(java.util.Map.of("play.example.org", CameraChoice.View.WALK), CameraChoice.servers());
        CameraChoice.forget("play.example.org");
        // Once the server is forgotten, the FREE default applies; a forbidWhen rule that answers
        // true then turns the result into WALK.
        CameraChoice.setNewServers(CameraChoice.NewServers.FREE);
        assertEquals(CameraChoice.View.FREE, CameraChoice.known(mc));
        java.util.concurrent.atomic.AtomicBoolean off = new java.util.concurrent.atomic.AtomicBoolean(true);
        CameraChoice.forbidWhen(off::get);
        assertEquals(CameraChoice.View.WALK, CameraChoice.known(mc));
        // Turns the rule off and resets the default and currentServer so the other tests start
        // unaffected.
        off.set(false);
        CameraChoice.setNewServers(CameraChoice.NewServers.ASK);
        mc.currentServer = null;
    }

    /** TR-J40: the camera tab lists each remembered server, and its forget button drops it. */
    @Test
    void TR_J40_cameraTabForgetsAServer() {
        Minecraft mc = world();
        CameraChoice.forgetAll();
        mc.currentServer = new net.minecraft.client.multiplayer.ServerData("S", "tab.example.org", null);
        CameraChoice.remember(mc, CameraChoice.View.FREE);
        mc.currentServer = null;
        // Builds a settings screen with one Camera tab, filled by CameraSettings.rows, then opens
        // it.
        var settings = new com.telrario.common.ui.settings.Settings(net.minecraft.network.chat.Component.literal("Cam"), () -> { });
        CameraSettings.rows(settings.tab(net.minecraft.network.chat.Component.literal("Camera"), () -> net.minecraft.world.item.ItemStack.EMPTY));
        com.telrario.common.ui.Screens.open(settings.screen(null, 0));
        var screen = com.telrario.common.ui.Screens.current();
        // One render-state pass with the mouse at (-1, -1) comes before the widget search, so
        // positions are in place when read.
        screen.extractRenderState(new net.minecraft.client.gui.GuiGraphicsExtractor(screen.width, screen.height), -1, -1, 0f);
        var forget = screen.children().stream().map(net.minecraft.client.gui.components.AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().equals("Forget")).findFirst().orElseThrow();
        // Presses and releases button 0 at 2 px inside the Forget button's top-left corner.
        var e = new net.minecraft.client.input.MouseButtonEvent(forget.getX() + 2, forget.getY() + 2, new net.minecraft.client.input.MouseButtonInfo(0, 0));
        screen.mouseClicked(e, false);
        screen.mouseReleased(e);
        // The single remembered server is gone after the click.
        assertTrue(CameraChoice.servers().isEmpty());
    }
}
