package com.telrario.common.edit;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

/**
 * Restores block entity data by issuing {@code data merge} commands as the
 * command budget allows.
 */
final class DataMergeJob extends EditJob {

    private final CommandQueue queue;
    private final EditPlan plan;
    private int cursor;
    /**
     * The queue may be shared; progress counts only weight sent after this job started.
     */
    private long startWeight;

    DataMergeJob(CommandQueue queue, EditPlan plan) {
        this.queue = queue;
        this.plan = plan;
        this.total = plan.size();
        this.startWeight = queue.sentWeight();
    }

    @Override
    public void tick(Minecraft mc) {
        if (finished) {
            return;
        }
        if (queue.blockedReason() != null) {
            fail(queue.blockedReason());
            return;
        }
        // Keep the queue stocked a little ahead of the send rate, no more.
        while (queue.size() < 64 && cursor < plan.size()) {
            long p = plan.pos(cursor);
            CompoundTag data = plan.blockEntities().get(p);
            cursor++;
            // Positions without data add no weight, so done only reaches total when the job
            // finishes.
            if (data == null) {
                continue;
            }
            DataCommands.Result r = DataCommands.block(BlockPos.getX(p), BlockPos.getY(p), BlockPos.getZ(p), data, CommandPace.shortOnly());
            // Only the first command of a block counts toward progress.
            for (int i = 0; i < r.commands().size(); i++) queue.add(r.commands().get(i), null, i == 0 ? 1 : 0);
            if (r.dropped()) note = Component.translatable("telrario_edit.note.data_too_big").getString();
        }
        done = (int) Math.min(total, queue.sentWeight() - startWeight);
        // Finished once everything is sent or left out, not when it is seen in the world.
        if (cursor >= plan.size() && queue.size() == 0) {
            done = total;
            changed = total;
            finished = true;
        }
    }

    @Override
    public void cancel() {
        if (finished) {
            return;
        }
        // Clears every queued command in this queue, not only this job's.
        queue.clear();
        cancelled = true;
        // Blocks whose first command was sent count as changed.
        changed = done;
        finished = true;
    }

    /** Merged data has no record of what it replaced, so there is no undo. */
    @Override
    public boolean undoable() {
        return false;
    }

    @Override
    public EditJob undoJob() {
        return null;
    }
}
