package com.brivezo.client.assist;

import com.brivezo.schematic.compare.DiffService;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Util;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;

/**
 * Doors, trapdoors, fence gates, levers and buttons the player has
 * just used. Each mark expires after {@link #GRACE_MS}; on expiry the
 * position is handed back to the diff as a changed block.
 */
public final class InUse {

    static final long GRACE_MS = 10_000L;
    /**
     * Packed position to expiry time in milliseconds.
     */
    private static final Map<Long, Long> UNTIL = new ConcurrentHashMap<>();

    private InUse() {}

    static boolean usable(Block b) {
        return b instanceof DoorBlock || b instanceof TrapDoorBlock
                || b instanceof FenceGateBlock || b instanceof LeverBlock
                || b instanceof ButtonBlock;
    }

    /** A use-click: mark the touched block; for a door also the
     *  blocks above and below, so one click covers both halves. */
    public static void onUse(Minecraft mc, BlockPos pos) {
        if (PlaceTargeter.usableAt(mc, pos))
            mark(pos, mc.level.getBlockState(pos).getBlock());
    }

    static void mark(BlockPos pos, Block block) {
        // A repeat click overwrites the entry and so extends the grace.
        long until = Util.getMillis() + GRACE_MS;
        UNTIL.put(pos.asLong(), until);
        // Both neighbours are marked because the clicked half may be upper or lower.
        if (block instanceof DoorBlock) {
            UNTIL.put(pos.above().asLong(), until);
            UNTIL.put(pos.below().asLong(), until);
        }
    }

    public static boolean test(BlockPos pos) {
        Long until = UNTIL.get(pos.asLong());
        // Strict >, so a mark is dead at its expiry instant, matching the removal in tick.
        return until != null && until > Util.getMillis();
    }

    /** Ages marks out; each expired position is reported to the diff
     *  as a changed block. */
    public static void tick(Minecraft mc) {
        // Skips building an iterator on the common empty case.
        if (UNTIL.isEmpty()) return;
        long now = Util.getMillis();
        Iterator<Map.Entry<Long, Long>> it = UNTIL.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Long, Long> e = it.next();
            if (e.getValue() > now) continue;
            it.remove();
            // Without a level the mark is still dropped, just not reported.
            if (mc.level != null)
                DiffService.onBlockChanged(mc.level, BlockPos.of(e.getKey()));
        }
    }

    public static void clear() {
        UNTIL.clear();
    }
}
