package com.telrario.common.freecam;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.compat.Versioned;

import java.lang.invoke.MethodHandle;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Entity;

/// Builds the free view that TelraRio's free controls use.
public final class FreeCameras {

    /// Looked up once; null when no free camera constructor was found.
    private static final MethodHandle CONSTRUCTOR =
            Versioned.constructor("com.telrario.common.freecam.FreeCamera", LocalPlayer.class, new Class<?>[]{Minecraft.class});

    private FreeCameras() {
    }

    /// The class name prefix of TelraRio's free cameras.
    private static final String FREE_CAMERA =
            "com.telrario.common.freecam.FreeCamera";

    /// Whether to hide the player's body, because TelraRio's free camera sits inside it.
    ///
    /// @param entity the entity about to be drawn
    /// @return true when this is the player and TelraRio's camera is near its eyes
    public static boolean hidesBody(Entity entity) {

        Minecraft mc = Minecraft.getInstance();

        if (entity != null && entity == mc.player) {
            Entity camera = mc.getCameraEntity();

            // Matched by class-name prefix, so both FreeCamera262 and FreeCamera263 count.
            if (camera != null && camera != entity && camera.getClass().getName().startsWith(FREE_CAMERA)) {
                // The body hides only while the camera's eye is within half a block of the
                // player's box. For example, a box 0.6 wide is tested as 1.6 wide.
                return entity.getBoundingBox().inflate(0.5).contains(camera.getEyePosition());
            }
        }

        return false;
    }

    /// @param mc the game
    /// @return a fresh camera for the current version, or null if it could not be built
    public static LocalPlayer create(Minecraft mc) {

        // CONSTRUCTOR is null when the lookup failed. Callers then get null rather than an
        // exception.
        if (CONSTRUCTOR == null) {
            return null;
        }

        try {
            // Catches Throwable, so any failure in the constructor, errors included, is logged and
            // gives null.
            return (LocalPlayer) CONSTRUCTOR.invoke(mc);
        } catch (Throwable error) {
            TelraRioCommon.LOGGER.error("Could not create the free camera", error);
            return null;
        }
    }
}
