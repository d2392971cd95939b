package com.telrario.common.freecam;

import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.player.Input;

/**
 * The free camera for game versions whose local player constructor takes no ItemActivation. Its
 * name has to keep the FreeCamera prefix that FreeCameras looks up and matches against.
 */
public class FreeCamera262 extends LocalPlayer {

    /// Negative IDs so the camera doesn't share an id with a real entity.
    private static final AtomicInteger FAKE_ENTITY_ID =
            new AtomicInteger(-100000000);

    /// @param mc the game
    public FreeCamera262(Minecraft mc) {
        // Borrows the real player's connection, stats, recipe book and chat settings, so mc.player
        // has to be non-null here.
        super(mc, mc.level, mc.player.connection, mc.player.getStats(), mc.player.getRecipeBook(), Input.EMPTY, false,
                mc.player.chatAbilities());

        // Each camera takes the next lower id from -100000000 down, so ids never repeat within a
        // run.
        setId(FAKE_ENTITY_ID.getAndDecrement());
        // With no physics and no gravity, the camera passes through blocks and stays wherever
        // FreecamController puts it.
        noPhysics = true;
        setNoGravity(true);
        setInvisible(true);
    }

    /// Does nothing, so the camera doesn't tick like a player.
    @Override
    public void tick() {}

    /// Treats the camera as a non physical view.
    ///
    /// @return true
    @Override
    public boolean isSpectator() {
        return true;
    }

    /// Keeps the camera out of the swimming pose under water.
    ///
    /// @return false, a free camera has no body to tilt
    @Override
    public boolean isSwimming() {
        return false;
    }

    /// The game's current local player.
    ///
    /// @return the local player, or null
    private static LocalPlayer realPlayer() {
        return Minecraft.getInstance().player;
    }

    /// The real player's view, unless there is none or this camera is the player.
    ///
    /// @param partialTicks partial tick progress
    /// @return pitch from [#realPlayer]
    @Override
    public float getViewXRot(float partialTicks) {
        LocalPlayer p = realPlayer();
        // When this camera is itself the game's player, asking p would call this method again
        // without end, so it uses its own rotation.
        return (p == null || p == this) ? super.getViewXRot(partialTicks) : p.getViewXRot(partialTicks);
    }

    /// The real player's view; see [#getViewXRot]
    ///
    /// @param partialTicks partial tick progress
    /// @return yaw from [#realPlayer]
    @Override
    public float getViewYRot(float partialTicks) {
        LocalPlayer p = realPlayer();
        // Same guard as getViewXRot, against calling itself through p.
        return (p == null || p == this) ? super.getViewYRot(partialTicks) : p.getViewYRot(partialTicks);
    }
}
