/*
 * Logs each directional block placement twice. It logs once right after the click is sent, using
 * the client's current block state, and once READBACK_DELAY player ticks later, using whatever
 * state the level then holds. record() logs the intent and queues a Pending entry carrying the
 * position, the desired state and a due tick from PlayerClock. Each tick() call removes the
 * entries that are due and logs their current state. Both log lines choose the orientation
 * property through dirProp and judge it with verdict.
 */
package com.brivezo.client.assist;

import com.brivezo.Buildprint;
import com.brivezo.DebugFlags;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Debug aid, only active while {@link DebugFlags#logDirectionalPlacement()} is on: each directional
 * placement is logged with the wanted orientation, the solved look and the client's block state, and
 * again a few ticks later once the server's state has had time to arrive.
 */
public final class PlacementDebug {
    private PlacementDebug() {}

    /** Player ticks to wait before reading the placed block back. */
    private static final int READBACK_DELAY = 4;

    /**
     * due is an absolute PlayerClock reading; for example, a record at clock 100 gives due 104.
     */
    private record Pending(BlockPos pos, BlockState desired, int due) {}

    /**
     * Shared by record and tick; every access synchronizes on the list itself.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    /** A directional placement was just sent: log the intent, queue the readback. */
    static void record(Minecraft mc, BlockPos pos, BlockState desired, PlacementSolver.Solution solution, boolean rotated) {
        if (!DebugFlags.logDirectionalPlacement() || mc.level == null) {
            return;
        }
        Property<?> prop = dirProp(desired);
        // Blocks without FACING, HORIZONTAL_FACING or ORIENTATION are neither logged nor queued.
        if (prop == null) {
            return;
        }
        BlockState got = mc.level.getBlockState(pos);
        Buildprint.LOGGER.info("[dir] {} want {} | solved look=({}, {}) needRotate={} rotated={} | client {} [{}]",
                key(desired.getBlock()), val(desired, prop),
                fmt(solution.yaw()), fmt(solution.pitch()), solution.needRotate(), rotated,
                describe(got, desired, prop), verdict(got, desired, prop));
        synchronized (PENDING) {
            // pos.immutable() keeps the queued position fixed even if the caller later reuses a
            // mutable BlockPos.
            PENDING.add(new Pending(pos.immutable(), desired, PlayerClock.now(mc.player) + READBACK_DELAY));
        }
    }

    /** The orientation property to report: FACING, then HORIZONTAL_FACING, then ORIENTATION. */
    private static Property<?> dirProp(BlockState st) {
        if (st.hasProperty(BlockStateProperties.FACING)) {
            return BlockStateProperties.FACING;
        }
        if (st.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            return BlockStateProperties.HORIZONTAL_FACING;
        }
        if (st.hasProperty(BlockStateProperties.ORIENTATION)) {
            return BlockStateProperties.ORIENTATION;
        }
        return null;
    }

    private static String describe(BlockState got, BlockState desired, Property<?> prop) {
        if (got.getBlock() != desired.getBlock()) {
            return "block=" + key(got.getBlock());
        }
        // If the block matches but lacks the property, this reports "no <name>" instead of calling
        // getValue, which would throw on a missing property.
        return got.hasProperty(prop) ? val(got, prop) : "no " + prop.getName();
    }

    private static String verdict(BlockState got, BlockState desired, Property<?> prop) {
        // The hasProperty check must come before getValue, so a missing property yields MISMATCH
        // rather than an exception.
        boolean ok = got.getBlock() == desired.getBlock()
                && got.hasProperty(prop)
                && got.getValue(prop).equals(desired.getValue(prop));
        return ok ? "MATCH" : "MISMATCH";
    }

    private static String val(BlockState state, Property<?> prop) {
        return prop.getName() + "=" + state.getValue(prop);
    }

    private static String key(Block block) {
        return BuiltInRegistries.BLOCK.getKey(block).getPath();
    }

    private static String fmt(float deg) {
        return String.format("%.1f", deg);
    }

    /** Logs the current state of every queued placement whose readback is due. */
    public static void tick(Minecraft mc) {
        if (mc.player == null || mc.level == null) {
            return;
        }
        // This reading advances the same clock record uses for its due ticks.
        int now = PlayerClock.now(mc.player);
        List<Pending> due = null;
        synchronized (PENDING) {
            if (PENDING.isEmpty()) {
                return;
            }
            // Due entries are moved out while the lock is held and logged afterwards, so the world
            // reads and logging run without holding it.
            for (Iterator<Pending> it = PENDING.iterator(); it.hasNext(); ) {
                Pending p = it.next();
                // Overflow-safe tick comparison.
                if (now - p.due() < 0) {
                    continue;
                }
                if (due == null) {
                    due = new ArrayList<>();
                }
                due.add(p);
                it.remove();
            }
        }
        if (due == null) {
            return;
        }
        for (Pending p : due) {
            // desired is the same state record saw, so this finds the same property that record
            // found.
            Property<?> prop = dirProp(p.desired());
            if (prop == null) {
                continue;
            }
            // By this point READBACK_DELAY ticks have passed, which is why the log labels this
            // state "server".
            BlockState seen = mc.level.getBlockState(p.pos());
            Buildprint.LOGGER.info("[dir] {} @{} want {} | server {} [{}]",
                    key(p.desired().getBlock()), p.pos().toShortString(), val(p.desired(), prop),
                    describe(seen, p.desired(), prop), verdict(seen, p.desired(), prop));
        }
    }
}
