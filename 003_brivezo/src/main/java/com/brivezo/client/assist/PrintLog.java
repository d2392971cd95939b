/*
 * Printer diagnostics that write to the mod's log only while DebugFlags.logPrinter() is on.
 * Placement outcomes, server answers and idle-reason changes each become one line. Skips and
 * per-tick counts go to one shared PrintStall, which reports only when a window closes with
 * nothing placed. An idle-reason change resets that window.
 */
package com.brivezo.client.assist;

import com.brivezo.Buildprint;
import com.brivezo.DebugFlags;

import java.util.Locale;
import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/** Optional printer diagnostics, quiet unless the printer is watched (DebugFlags.logPrinter). */
final class PrintLog {

    /**
     * Shared window counter: skip and tick add to it, and idle clears it.
     */
    private static final PrintStall stall = new PrintStall();
    /**
     * Last idle reason logged, with null meaning running; a repeated reason is ignored, so each
     * change is logged once.
     */
    private static String idle = "";

    private PrintLog() {
    }

    static boolean on() {
        return DebugFlags.logPrinter();
    }

    static void idle(String reason) {
        // Objects.equals lets a null reason compare without throwing.
        if (!on() || Objects.equals(reason, idle)) return;
        idle = reason;
        stall.reset();
        if (reason == null) {
            Buildprint.LOGGER.info("[print] running");
        } else {
            Buildprint.LOGGER.info("[print] idle: {}", reason);
        }
    }

    static void skip(PrintStall.Skip s) {
        if (on()) stall.skip(s);
    }

    /** Logs one placement attempt and its outcome. */
    static void tried(Minecraft mc, BlockPos pos, BlockState desired, BuildAssist.Outcome o) {
        if (!on()) return;
        // The support note appears only for item outcomes, and only when the last missing block
        // differs from the desired one, e.g. a wanted torch lacking the block beneath it.
        boolean noItem = o == BuildAssist.Outcome.MISSING_ITEM || o == BuildAssist.Outcome.NO_ITEM;
        String lacking = noItem && BuildAssist.lastMissing != null && BuildAssist.lastMissing != desired.getBlock()
                ? " (its support needs " + id(BuildAssist.lastMissing.defaultBlockState()) + ")" : "";
        Buildprint.LOGGER.info("[print] {} {} @{}{} | {} away, held {}",
                o, id(desired), pos.toShortString(), lacking, fmt(PrintReach.distance(mc.player, pos)), held(mc));
    }

    static void tick(Minecraft mc, int targets, int tries, int placed, int budget, double clickReach, double maxDist) {
        if (!on()) return;
        String res = stall.tick(targets, tries, placed);
        // Null means the window is still open, or something was placed in it.
        if (res == null) return;
        Buildprint.LOGGER.info("[print] {} | {} block(s) unconfirmed by the server | click reach {}, cells out to {}, {} per tick | held {}",
                res, PendingBlocks.count(mc.level), fmt(clickReach), fmt(maxDist), budget, held(mc));
    }

    static void answered(BlockPos pos, BlockState now, boolean stuck, int ticks) {
        if (!on()) return;
        Buildprint.LOGGER.info("[print] server {} @{} after {} tick(s), now {}",
                stuck ? "kept" : "refused", pos.toShortString(), ticks, id(now));
    }

    static void unanswered(BlockPos pos, int ticks) {
        if (!on()) return;
        Buildprint.LOGGER.info("[print] server never answered @{} ({} ticks)", pos.toShortString(), ticks);
    }

    static void note(String message, Object... args) {
        // With the flag off, the message still goes out at debug level, without the "[print]"
        // prefix.
        if (on()) Buildprint.LOGGER.info("[print] " + message, args);
        else Buildprint.LOGGER.debug(message, args);
    }

    private static String held(Minecraft mc) {
        ItemStack st = mc.player.getMainHandItem();
        return st.isEmpty() ? "nothing"
                : BuiltInRegistries.ITEM.getKey(st.getItem()) + " x" + st.getCount();
    }

    private static String id(BlockState state) {
        return state == null ? "?" : BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
    }

    private static String fmt(double d) {
        // Locale.ROOT keeps a dot as the decimal separator, e.g. 6.5 becomes "6.50".
        return String.format(Locale.ROOT, "%.2f", d);
    }
}
