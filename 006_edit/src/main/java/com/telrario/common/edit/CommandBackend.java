/*
 * Turns edit plans into vanilla setblock and fill commands and sends them through one CommandQueue
 * shared by every job this backend starts. The backend is offered only while that queue reports no
 * blocked reason and the server exposes both fill and setblock. Each Job relies on CommandEditJob
 * to compare the plan with the world and fold the changes into boxes. It then writes one command
 * per box, and its undo replays the recorded previous states.
 */
package com.telrario.common.edit;

import net.minecraft.client.Minecraft;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.state.BlockState;

final class CommandBackend implements EditBackend {
    /**
     * Shared by all jobs, so tick and reset here pace and clear every job's commands at once.
     */
    final CommandQueue queue = new CommandQueue("/fill");

    @Override
    public String id() {
        return "commands";
    }

    @Override
    public Component name() {
        return Component.translatable("telrario_edit.method.commands");
    }

    @Override
    public boolean available(Minecraft mc) {
        return queue.blockedReason() == null && ServerCommands.has(mc, "fill") && ServerCommands.has(mc, "setblock");
    }

    @Override
    public Component note(Minecraft mc) {
        // A null result means no note is shown.
        return CommandQueue.isOperator(mc) ? null : Component.translatable("telrario_edit.note.slow");
    }

    @Override
    public String refusal() {
        return queue.blockedReason();
    }

    @Override
    public EditJob start(Minecraft mc, EditPlan plan, boolean replace) {
        var job = new Job(plan, replace);
        // Without entities the job needs no summon; otherwise a server lacking summon gets the
        // entities reported as not placed.
        if (plan.entities().isEmpty()) return job;
        if (!ServerCommands.has(mc, "summon")) {
            return job.entitiesNotPlaced(plan, "telrario_edit.note.entities_no_summon");
        }
        job.placeEntities(plan.entities());
        return job;
    }

    @Override
    public void tick(Minecraft mc) {
        queue.tick(mc);
    }

    @Override
    public void reset() {
        queue.reset();
    }

    private final class Job extends CommandEditJob {
        private final String mode;

        Job(EditPlan plan, boolean replace) {
            super(CommandBackend.this.queue, plan, replace);
            // With keep, the commands change only air cells and leave anything already there.
            this.mode = replace ? "strict" : "keep";
        }

        // Undo: puts back exactly what was read out of the world, so it always replaces.
        Job(long[] pos, BlockState[] state, int size) {
            super(CommandBackend.this.queue, pos, state, size);
            this.mode = "strict";
        }

        @Override
        protected void emit(Boxes.Box b, CompoundTag blockEntity) {
            String state = StateStrings.of(b.state());
            if (b.single()) {
                String base = "setblock " + b.x0() + " " + b.y0() + " " + b.z0() + " " + state;
                // With no block entity data, command stays null and the plain base plus mode is
                // sent.
                String command = blockEntity == null || blockEntity.isEmpty()
                        ? null : base + blockEntity + " " + mode;
                // Too long for one chat line: place the state alone and write the data with separate
                // commands where that is possible, otherwise send it whole if the longer limit allows.
                if (command != null && !DataCommands.fits(command, 256)) {
                    if (!mode.equals("keep") && ServerCommands.has(Minecraft.getInstance(), "data")) {
                        // Weight 1 for one block, like the volume weight a fill gets, so the
                        // queue's sent weight counts blocks for the job's progress.
                        queue.add(base + " " + mode, checkFor(b), 1);
                        DataCommands.queue(queue, b.x0(), b.y0(), b.z0(), blockEntity, this);
                    } else if (DataCommands.fits(command, CommandPace.maxCommand())) {
                        queue.add(command, checkFor(b), 1);
                    } else {
                        queue.add(base + " " + mode, checkFor(b), 1); // the state without its data
                        note = Component.translatable("telrario_edit.note.data_too_big").getString();
                    }
                } else {
                    queue.add(command != null ? command : base + " " + mode, checkFor(b), 1);
                }
            } else {
                // Weighted by volume: a box spanning x 0..3, y 0..1, z 0..0 counts 4*2*1 = 8.
                queue.add("fill " + b.x0() + " " + b.y0() + " " + b.z0() + " " + b.x1() + " " + b.y1() + " "
                        + b.z1() + " " + state + " " + mode, checkFor(b), b.volume());
            }
        }

        @Override
        protected int maxVolume() {
            // Boxes are merged no larger than this, so each fill stays within the single-command
            // limit.
            return Boxes.FILL_MAX_VOLUME;
        }

        @Override
        protected EditJob undo(long[] pos, BlockState[] before, int size) {
            // The undo job writes the recorded states in strict mode.
            return new Job(pos, before, size);
        }
    }
}
