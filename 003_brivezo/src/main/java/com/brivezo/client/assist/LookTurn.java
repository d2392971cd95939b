package com.brivezo.client.assist;

import com.brivezo.Buildprint;
import com.brivezo.client.BuildprintClient;
import com.brivezo.client.net.ClickAnswers;
import com.brivezo.client.net.UseLimit;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/** Turns the player's look for a placement and holds it until the server has
 *  it, and stops turning once the server places a facing wrong. */
public final class LookTurn {

    /** Ticks a turn is held before a click may go out under it. */
    static final int HOLD_TICKS = Integer.getInteger("buildprint.lookHoldTicks", 2);

    /** Ticks without a {@link #ready} call before the hold is released. */
    private static final int IDLE_TICKS = 8;

    /** Ticks after which a hold gives way to a different yaw even while in use. */
    private static final int MAX_HOLD_TICKS = 60;

    /** Ticks after a placement before its facing is checked, and the longest a
     *  still pending block is waited for. */
    private static final int CHECK_AFTER = 6;
    /**
     * A placement whose block is still pending is checked anyway once this many ticks have passed
     * since it was placed.
     */
    private static final int CHECK_GIVE_UP = 60;

    /**
     * The at field is the player clock tick of the placement, and facing is the one property
     * compared later.
     */
    private record Placed(BlockPos pos, BlockState desired, Property<?> facing,
                          int at) {}

    /** Recent placements whose facing is checked a few ticks later. */
    private static final List<Placed> CHECKS = new ArrayList<>();

    /** Null means the client is following its own movement. */
    private static Float heldYaw;
    private static float heldPitch;
    /**
     * Tick the held yaw was taken. MAX_HOLD_TICKS counts from here, not from the last use.
     */
    private static int heldSince;

    /** Last tick that confirmed the held yaw was still being used. */
    private static int heldUsed;

    /** Tick the last hold ended. */
    private static int releasedAt = Integer.MIN_VALUE / 2;

    /** True once the server placed a facing other than the one asked for. */
    private static boolean off;

    /** The player's own last yaw and the tick it changed. */
    private static float ownYaw;
    /**
     * Half of Integer.MIN_VALUE keeps now minus it large and positive for a non-negative now,
     * without overflow. A fresh session therefore counts as long settled.
     */
    private static int ownSince = Integer.MIN_VALUE / 2;

    /** Marks a hold whose probe is still to be sent. */
    private static final long PROBE_WANTED = -2L;
    /** Probe confirming the held look; -1 when none is needed. */
    private static long heldProbe = -1L;
    /** Probe confirming the player's own look, and the look stamp it was sent for. */
    private static long ownProbe = -1L;
    /**
     * Starts apart from ownSince's initial value, so no own look counts as probed until a probe is
     * sent for its stamp.
     */
    private static int ownProbeFor = Integer.MIN_VALUE;
    /** Look stamp a probe of the player's own look has been asked for. Never set
     *  in singleplayer. */
    private static int ownProbeWanted = Integer.MIN_VALUE;

    private LookTurn() {}

    /** False once the server placed a facing wrong. */
    public static boolean allowed() {
        return !off;
    }

    /** Whether a click aimed at {@code yaw} may go out now. Turns and holds the
     *  look when the player's own look does not already fit. */
    static boolean ready(LocalPlayer p, float yaw, float pitch, boolean own) {
        int now = PlayerClock.now(p);
        // Noted before the settled test, so a yaw change on this very tick already restarts the
        // settle wait.
        noteOwnLook(p, now);
        /* Settled: no hold, none just released, and the player's own look
         * unchanged for longer than a hold. */
        boolean settled = heldYaw == null
                && now - releasedAt > HOLD_TICKS + 1
                && now - ownSince > HOLD_TICKS;
        // With own set, any current yaw serves. Otherwise the player's yaw must be within a degree
        // of the wanted one.
        if (settled && (own || sameYaw(yaw, p.getYRot()))) {
            /* Against a remote server the own look is confirmed by a probe first. */
            if (!probing()) return true;
            // A probe belongs to one ownSince stamp. Any change of the player's yaw since then
            // makes it stale and asks for a new one.
            if (ownProbeFor != ownSince) {
                /* Ask for a probe of this look; {@link #tick} sends it. */
                ownProbeWanted = ownSince;
                return false;
            }
            return ClickAnswers.isAnswered(p.level(), ownProbe);
        }
        // A hold in use is not given up for a different yaw until it has been idle for more than
        // IDLE_TICKS or held for more than MAX_HOLD_TICKS. Callers wanting different yaws
        // therefore alternate at most that often.
        if (heldYaw != null && !sameYaw(heldYaw, yaw)) {
            boolean idle = now - heldUsed > IDLE_TICKS;
            boolean long_ = now - heldSince > MAX_HOLD_TICKS;
            if (!(idle || long_)) return false;
        }
        /* Take up a new yaw and send it. */
        if (heldYaw == null || !sameYaw(heldYaw, yaw)) {
            heldYaw = yaw;
            heldSince = now;
            // Only marked here. tick sends the probe once UseLimit has room, and until then ready
            // keeps returning false.
            heldProbe = probing() ? PROBE_WANTED : -1;
            // The hold counts from this send. With HOLD_TICKS at 2 and the turn taken at tick 100,
            // the first click may go at tick 102.
            LookPackets.sendRot(p, yaw, pitch);
        }
        /* Refreshed on every call so {@link #tick} keeps the hold. */
        heldPitch = pitch;
        heldUsed = now;
        /* The click waits out the hold and, where probing, the probe's answer. */
        return now - heldSince >= HOLD_TICKS
                && heldProbe != PROBE_WANTED && ClickAnswers.isAnswered(p.level(), heldProbe);
    }

    /** Probes are only needed against a remote server. */
    private static boolean probing() {
        return !Minecraft.getInstance().hasSingleplayerServer();
    }

    /** Queues a check of the facing the server gives a just-placed block. */
    static void placed(Minecraft mc, BlockPos pos, BlockState desired) {
        var facing = facing(desired);
        // Blocks without a facing property, or placed with no player, are never checked.
        if (facing == null || mc.player == null) return;
        CHECKS.add(new Placed(pos.immutable(), desired, facing,
                PlayerClock.now(mc.player)));
    }

    /** Keeps a held turn alive, releases it when idle, sends pending probes and
     *  checks recent placements. */
    public static void tick(Minecraft mc) {
        LocalPlayer p = mc.player;
        // Only the hold and pending checks are dropped here. Probes and the off flag last until
        // reset.
        if (p == null || mc.level == null) {
            heldYaw = null;
            CHECKS.clear();
            return;
        }
        int now = PlayerClock.now(p);
        noteOwnLook(p, now);
        if (heldYaw != null) {
            // Setting releasedAt keeps ready unsettled for HOLD_TICKS + 1 more ticks, while the
            // camera's look goes back out.
            if (now - heldUsed > IDLE_TICKS) {
                heldYaw = null;
                releasedAt = now;
                /* Hand the look back to the camera. */
                ServerLookSync.arm(mc);
            } else {
                // Resent every tick while the hold is in use.
                LookPackets.sendRot(p, heldYaw, heldPitch);
                if (heldProbe == PROBE_WANTED && UseLimit.room(1)) {
                    heldProbe = ClickAnswers.probe(p, heldYaw, heldPitch);
                }
            }
        } else if (ownProbeWanted == ownSince && ownProbeFor != ownSince && UseLimit.room(1)) {
            ownProbe = ClickAnswers.probe(p, p.getYRot(), p.getXRot());
            ownProbeFor = ownSince;
        }
        Iterator<Placed> it = CHECKS.iterator();
        while (it.hasNext()) {
            Placed pl = it.next();
            /* Too early, or still pending and not yet given up on. */
            if (now - pl.at() < CHECK_AFTER
                    || PendingBlocks.isPending(mc.level, pl.pos()) && now - pl.at() < CHECK_GIVE_UP) continue;
            // Removed before comparing, so each placement is judged once.
            it.remove();
            BlockState got = mc.level.getBlockState(pl.pos());
            // A different block, or one without the property, says nothing about facing and is not
            // counted as wrong.
            if (got.getBlock() != pl.desired().getBlock()
                    || !got.hasProperty(pl.facing())) continue;
            if (!got.getValue(pl.facing()).equals(pl.desired().getValue(pl.facing()))) {
                wrong(pl, got);
            }
        }
    }

    /** Notes when the player's own yaw last changed. */
    private static void noteOwnLook(LocalPlayer p, int now) {
        if (!sameYaw(p.getYRot(), ownYaw)) {
            ownYaw = p.getYRot();
            ownSince = now;
        }
    }

    /** Fresh world, fresh question. */
    public static void reset() {
        heldYaw = null;
        heldProbe = -1;
        ownProbe = -1;
        ownProbeWanted = Integer.MIN_VALUE;
        ownProbeFor = Integer.MIN_VALUE;
        releasedAt = Integer.MIN_VALUE / 2;
        off = false;
        CHECKS.clear();
    }

    private static void wrong(Placed pl, BlockState got) {
        // Warns only once. Only reset clears the flag.
        if (off) return;
        off = true;
        Buildprint.LOGGER.warn("BuildPrint turned the look for {} at {} but the server placed it {}; not turning on this server",
                pl.desired(), pl.pos().toShortString(), got);
        BuildprintClient.VOICE.warn("buildprint.printer.turning_off").send();
    }

    /** Within a degree, across the wrap. */
    private static boolean sameYaw(float a, float b) {
        // For example, 359.5 and 0.2 differ by 359.3, which wraps to -0.7, so they count as the
        // same yaw.
        return Math.abs(Mth.wrapDegrees(a - b)) < 1.0f;
    }

    /** The property that decides which way a block faces, or null. */
    private static Property<?> facing(BlockState s) {
        // The first matching property in getProperties order wins.
        for (var p : s.getProperties()) {
            if (p.getValueClass() == Direction.class
                    || p == BlockStateProperties.ORIENTATION
                    || p == BlockStateProperties.ROTATION_16) return p;
        }
        return null;
    }
}
