package com.telrario.common.freecam;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.Options;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;

/// Drives a free flying camera, an [net.minecraft.world.entity.Entity] that follows the keyboard.
///
/// The camera is either a separate fake local player or the player itself.
public final class FreecamController {


    // The base cruise speed, in blocks per tick, at a multiplier of 1.0.
    private static final double BASE_SPEED = 0.6;

    // Speed multiplier while sprinting.
    private static final double SPRINT_MULT = 2.5;

    // How quickly the camera reaches the speed you're asking for. Small is heavy and floaty, large is twitchy.
    private static final double SMOOTHING = 0.3;

    // Bounds of the speed multiplier.
    private static final double MIN_MULT = 0.1;
    private static final double MAX_MULT = 16.0;

    // Cube root of two, so three steps double the camera's speed.
    private static final double SPEED_STEP = Math.cbrt(2.0);

    // Ticks after a forward tap in which a second tap engages sprint
    private static final int DOUBLE_TAP_TICKS = 7;

    /// The highest speed, in blocks per tick, when flying the player itself on a server.
    private static final double SERVER_MAX_SPEED = 8.0;

    private net.minecraft.client.player.LocalPlayer camera;

    /// Whether the player itself is flown as the camera.
    private boolean flyingPlayer;

    /// The camera's velocity, eased toward what the keys ask for.
    private Vec3 velocity = Vec3.ZERO;

    /// The speed multiplier, in cube-root-of-two steps so three double the speed. Persists across a detach.
    private double speedMultiplier = 1.0;

    // Engaged by the sprint key or a second forward tap, dropped when forward is released.
    private boolean sprinting = false;
    private boolean prevSprintHeld = false;
    private boolean prevForwardDown = false;

    // Ticks left to catch a second forward tap.
    private int forwardTapWindow = 0;


    /// Detaches a new camera from the player, at the player's position and rotation.
    ///
    /// @param mc the game
    public void begin(Minecraft mc) {
        net.minecraft.client.player.LocalPlayer p = mc.player;

        if (p == null) {
            return;
        }

        // On a null camera the current view is left untouched, and tick() does nothing until the
        // next begin.
        camera = FreeCameras.create(mc);

        if (camera == null) {
            return;
        }

        camera.snapTo(p.getX(), p.getY(), p.getZ(), p.getYRot(), p.getXRot());

        // Sets the previous position and rotation too, so the first frame doesn't interpolate from the defaults.
        camera.setOldPosAndRot();

        velocity = Vec3.ZERO;
        sprinting = false;
        flyingPlayer = false;
        // flyingPlayer is cleared first, so end() switches the view back to the player.
        mc.setCameraEntity(camera);
    }

    /// Flies the player itself as the camera.
    ///
    /// @param mc the game
    public void beginFlyingPlayer(Minecraft mc) {

        // The player doubles as the camera for the tick math.
        camera = mc.player;
        velocity = Vec3.ZERO;
        sprinting = false;
        // With flyingPlayer set, end() leaves the camera entity alone and tick() zeroes the
        // player's own motion. A null mc.player leaves camera null, and tick() does nothing.
        flyingPlayer = true;
    }

    /// Ends flying: camera back to the player, unless it was the player flying.
    ///
    /// @param mc the game
    public void end(Minecraft mc) {

        // When flying the player, the camera never left it.
        if (mc.player != null && !flyingPlayer) {
            mc.setCameraEntity(mc.player);
        }
        // The speed multiplier carries over to the next flight. Velocity is reset by begin and
        // beginFlyingPlayer.
        camera = null;
    }


    /// The camera's position this tick.
    ///
    /// @return where the camera is, or [Vec3#ZERO] without a camera
    public Vec3 position() {
        return camera != null ? camera.position() : Vec3.ZERO;
    }


    /// Adjusts the camera's speed by a scroll step.
    ///
    /// Uses `1.07` up and its inverse down, so as many steps down as up return to the same speed within the bounds.
    ///
    /// @param scrollDelta the wheel's vertical delta; the sign sets the direction, the magnitude is ignored
    public void adjustSpeed(double scrollDelta) {
        if (scrollDelta == 0.0) {
            return;
        }

        double factor = scrollDelta > 0.0 ? 1.07 : (1.0 / 1.07);
        // Up then down returns to the same value only when the clamp didn't cut in. From 16, one
        // step up stays at 16, and one down lands near 14.95.
        speedMultiplier = Math.clamp(speedMultiplier * factor, MIN_MULT, MAX_MULT);
    }

    /// Steps the speed by `steps` cubes-root-of-two, negative slowing down.
    ///
    /// @param steps how many steps, so three doubles and negative three halves
    public void stepSpeed(int steps) {

        // Three steps double and minus three halve, e.g. 1.0 to 2.0 or to 0.5, clamped afterwards.
        setSpeedMultiplier(speedMultiplier * Math.pow(SPEED_STEP, steps));
    }

    /// The speed's multiplier.
    ///
    /// @return the multiplier, a bounded gain between [#MIN_MULT] and [#MAX_MULT]
    public double speedMultiplier() {
        return speedMultiplier;
    }

    /// Sets the speed's multiplier, clamped to its bounds.
    ///
    /// @param multiplier the speed gain, bounded between [#MIN_MULT] and [#MAX_MULT]
    public void setSpeedMultiplier(double multiplier) {
        speedMultiplier = Math.clamp(multiplier, MIN_MULT, MAX_MULT);
    }

    /// Drops sprint. The tap window is kept.
    public void releaseSprint() {
        sprinting = false;
    }


    /// Eases the camera one tick toward whatever the keys ask for.
    ///
    /// @param mc    the game
    /// @param input whether the keys drive the camera
    public void tick(Minecraft mc, boolean input) {
        net.minecraft.client.player.LocalPlayer self = mc.player;

        if (camera == null || self == null) {
            return;
        }

        if (flyingPlayer) {

            // The player is the camera; keep its own motion from adding up.
            camera = self;
            // camera follows mc.player every tick, so a new player object is picked up. Zeroing
            // its motion stops the game's own movement adding to the position set below.
            self.setDeltaMovement(Vec3.ZERO);

        } else {

            // The renderer interpolates from the previous tick's position and rotation.
            camera.setOldPosAndRot();
        }

        Options opts = mc.options;

        // Keys only count with input.
        boolean forwardDown = input && opts.keyUp.isDown();
        // Sprint updates before the target is built, so a press this tick already speeds up this
        // tick.
        updateSprint(forwardDown, input && opts.keySprint.isDown());

        // Per direction, non-zero when pressed, so opposing keys cancel.
        double fwd = input ? (forwardDown ? 1 : 0) - down(opts.keyDown) : 0.0;
        double strafe = input ? down(opts.keyRight) - down(opts.keyLeft) : 0.0;
        double vy = input ? down(opts.keyJump) - down(opts.keyShift) : 0.0;

        Vec3 target = Vec3.ZERO;

        if (fwd != 0.0 || strafe != 0.0 || vy != 0.0) {

            // Right is perpendicular to the look, in the horizontal plane.
            Vec3 look = self.getLookAngle();
            // (-z, 0, x) is the look turned a quarter turn in the horizontal plane. Looking
            // straight up or down makes it zero length, so strafing adds nothing then.
            Vec3 right = new Vec3(-look.z, 0.0, look.x).normalize();

            // Forward follows the look, including its pitch.
            Vec3 dir = look.scale(fwd).add(right.scale(strafe)).add(0.0, vy, 0.0);

            // Inputs can cancel out, e.g. forward and down while looking straight up. The target
            // then stays zero instead of normalizing a near-zero vector.
            if (dir.lengthSqr() > 1.0E-6) {
                // At a multiplier of 1 this is 0.6 blocks per tick, or 1.5 sprinting. At the cap
                // of 16 it is 9.6, or 24.
                double speed = BASE_SPEED * speedMultiplier * (sprinting ? SPRINT_MULT : 1.0);
                // Normalizing makes diagonal moves no faster than straight ones.
                target = dir.normalize().scale(speed);
            }

        }

        // Ease the velocity toward the target.
        velocity = velocity.add(target.subtract(velocity).scale(SMOOTHING));

        // Caps the speed when flying the player itself on a server.
        if (flyingPlayer && !mc.hasSingleplayerServer() && velocity.length() > SERVER_MAX_SPEED) {
            velocity = velocity.normalize().scale(SERVER_MAX_SPEED);
        }

        // Below about 0.0003 blocks per tick the motion snaps to zero, and the position isn't
        // touched.
        if (velocity.lengthSqr() < 1.0E-7) {
            velocity = Vec3.ZERO;
            return;
        }

        camera.setPos(camera.position().add(velocity));
    }

    /// Engages sprint from the sprint key pressed with forward, or a second forward tap. Releasing forward drops sprint.
    ///
    /// @param forwardDown whether the forward key is down
    /// @param sprintDown  whether the sprint key is down
    private void updateSprint(boolean forwardDown, boolean sprintDown) {

        boolean sprintHeld = sprintDown && forwardDown;

        // Acts on the press only. Holding sprint with forward engages it once, and letting go of
        // sprint alone keeps it.
        if (sprintHeld && !prevSprintHeld) {
            sprinting = true;
        }

        if (forwardDown && !prevForwardDown) {

            // A second forward tap within the window engages sprint.
            if (forwardTapWindow > 0) {
                sprinting = true;
            }

            forwardTapWindow = DOUBLE_TAP_TICKS;
        }

        // Releasing forward always drops sprint, whatever engaged it. This includes input being
        // turned off.
        if (prevForwardDown && !forwardDown) {
            sprinting = false;
        }

        if (forwardTapWindow > 0) {
            forwardTapWindow--;
        }
        prevForwardDown = forwardDown;
        prevSprintHeld = sprintHeld;
    }

    /// @param k the binding @return `1` when pressed and `0` otherwise
    private static int down(KeyMapping k) {
        return k.isDown() ? 1 : 0;
    }
}
