package com.telrario.common.edit;

import com.telrario.common.compat.Nbt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.LongFunction;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

abstract class CommandEditJob extends EditJob {
    /**
     * Plan entries are folded into boxes one batch at a time, and no box spans two batches.
     */
    private static final int WINDOW = 32_768;
    /**
     * A new batch is merged only while fewer commands than this are waiting in the queue.
     */
    private static final int BACKLOG = 256;
    /**
     * Four milliseconds of world comparison per tick, in nanoseconds.
     */
    private static final long CHECK_BUDGET = 4_000_000L;
    protected final CommandQueue queue;
    private final ClientChanges check;
    private final Map<Long, CompoundTag> blockEntities;
    private long[] pos;
    private BlockState[] states;
    private BlockState[] before;
    private int size;
    private int cursor;
    private long startWeight;
    private boolean sending;
    private List<CompoundTag> entities = List.of();
    private int entityCursor;
    /** Ids of the entities this job summoned, so its undo can remove them. */
    private final List<UUID> summoned = new ArrayList<>();
    /** Entities to remove before any block is sent: those summoned by the job being undone. */
    private List<UUID> removeFirst = List.of();
    private boolean removalsQueued;

    protected CommandEditJob(CommandQueue queue, EditPlan plan, boolean replace) {
        this.queue = queue;
        this.check = new ClientChanges(plan, replace);
        this.blockEntities = plan.blockEntities();
        // This is the plan's size until the check finishes, then the count of cells that need
        // changing.
        this.total = plan.size();
    }

    /** Sends the given states directly, without comparing against the world first. */
    protected CommandEditJob(CommandQueue queue, long[] pos, BlockState[] states, int size) {
        this(queue, pos, states, null, size);
    }

    /** Same, also keeping what was there so this job can itself be undone. */
    protected CommandEditJob(CommandQueue queue, long[] pos, BlockState[] states, BlockState[] before, int size) {
        this(queue, pos, states, before, size, Map.of());
    }

    /** Same, with block entity data to write at some of the positions. */
    protected CommandEditJob(CommandQueue queue, long[] pos, BlockState[] states, BlockState[] before, int size,
                             Map<Long, CompoundTag> blockEntities) {
        this.queue = queue;
        // With no check, sending starts right away.
        this.check = null;
        this.blockEntities = blockEntities;
        this.pos = pos;
        this.states = states;
        this.before = before;
        this.size = size;
        this.total = size;
        // For these jobs, begin() runs inside this constructor, before a subclass's own fields are
        // assigned.
        startSending();
    }

    private void startSending() {
        sending = true;
        // The queue is shared, so progress is measured from its weight at this point.
        startWeight = queue.sentWeight();
        begin();
    }

    /** Entities to summon once all blocks are in, queued in chunks as the queue drains. */
    protected void placeEntities(List<CompoundTag> entities) {
        this.entities = entities;
    }

    /** Called once, when sending starts. */
    protected void begin() { }

    /** Queue the command(s) for one box. */
    protected abstract void emit(Boxes.Box box, CompoundTag blockEntity);

    /** Largest volume one command may carry. */
    protected abstract int maxVolume();

    @Override
    public void tick(Minecraft mc) {
        if (finished) return;
        String stopped = queue.blockedReason();
        if (stopped != null) {
            fail(stopped);
            return;
        }

        if (!sending) {
            if (mc.level == null) {
                fail("You left the world.");
                return;
            }
            // Compare against the world a few milliseconds per tick.
            if (!check.advance(mc.level, System.nanoTime() + CHECK_BUDGET)) return;
            // The check's arrays are taken as they are and can be longer than size.
            this.pos = check.pos;
            this.states = check.target;
            this.before = check.before;
            this.size = check.size;
            skipped = check.skipped();
            total = size;
            startSending();
        }

        // Runs once, ahead of this tick's first block batch, so the undone job's entities are
        // removed first.
        if (!removalsQueued) {
            removalsQueued = true;
            boolean canExecute = ServerCommands.has(mc, "execute") && ServerCommands.has(mc, "tp");
            // With no check and no weight, removals do not count toward progress.
            for (UUID id : removeFirst) queue.add(PlanEntities.remove(id, canExecute), null, 0);
        }

        // At most one batch is merged per tick.
        if (queue.size() < BACKLOG && cursor < size) {
            int end = Math.min(size, cursor + WINDOW);
            // Blocks with block entity data go in alone so a fill does not drop their data.
            Set<Long> noMerge = new HashSet<>();
            for (int i = cursor; i < end; i++) {
                if (blockEntities.containsKey(pos[i])) noMerge.add(pos[i]);
            }

            for (Boxes.Box box : Boxes.merge(pos, states, cursor, end, noMerge, maxVolume(), worldLookup(mc))) {
                // Only one-block boxes carry data; noMerge makes sure positions with data come out
                // alone.
                CompoundTag entity = box.single()
                        ? blockEntities.get(BlockPos.asLong(box.x0(), box.y0(), box.z0())) : null;
                emit(box, entity);
            }
            // The cursor counts entries handed to the queue, not confirmed ones, and undo restores
            // up to here.
            cursor = end;
        }

        // Clamped because a fill's weight can include cells outside the plan.
        done = (int) Math.min(total, queue.sentWeight() - startWeight);

        // Entities are summoned only once every block command has been sent and confirmed.
        boolean blocksIn = cursor >= size && queue.size() == 0 && !queue.proving();
        if (blocksIn && entityCursor < entities.size()) queueEntities();
        // The job finishes only after every summon has also left the queue.
        if (blocksIn && entityCursor >= entities.size() && queue.size() == 0) {
            done = total;
            changed = size;
            finished = true;
        }
    }

    /** Queues summons while the backlog has room; unknown or oversized entities are skipped and noted. */
    private void queueEntities() {
        int unknown = 0;
        int tooBig = 0;
        // Stops at the backlog; the remaining entities continue on a later tick.
        while (entityCursor < entities.size() && queue.size() < BACKLOG) {
            CompoundTag entity = entities.get(entityCursor++);
            Identifier id = Identifier.tryParse(Nbt.string(entity, "id", ""));
            if (id == null || !BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                unknown++;
                continue;
            }
            // Each summon gets a fresh id so an undo can remove exactly these entities.
            UUID uuid = UUID.randomUUID();
            String command = PlanEntities.summon(entity, uuid);
            if (command == null) {
                tooBig++;
                continue;
            }
            queue.add(command, null, 0);
            summoned.add(uuid);
            entitiesPlaced++;
        }
        if (unknown > 0 || tooBig > 0) {
            entitiesSkipped += unknown + tooBig;
            // The count is the running total. If any entity in this round was unknown, the unknown
            // note is used.
            entityNote = Component.translatable(unknown > 0 ? "telrario_edit.note.entities_unknown"
                    : "telrario_edit.note.entities_too_big", entitiesSkipped).getString();
        }
    }

    @Override
    public void cancel() {
        if (finished) return;
        queue.clear();
        cancelled = true;
        // What was sent counts as changed; clear() dropped the commands still waiting.
        changed = done;
        finished = true;
    }

    @Override
    public EditJob undoJob() {
        // Undo needs the before states, which jobs built without them lack. It covers every entry
        // handed out, including any that a cancel cleared before sending; those just get their old
        // state again.
        if (before != null && (cursor != 0 || !summoned.isEmpty())) {
            int sent = cursor;
            EditJob job = undo(Arrays.copyOf(pos, sent), Arrays.copyOf(before, sent), sent);
            // Only a command job can remove the summoned entities before its blocks.
            if (!summoned.isEmpty() && job instanceof CommandEditJob commands) {
                commands.removeFirst = List.copyOf(summoned);
            }
            return job;
        }
        return null;
    }

    /** The job that puts the given states back. */
    protected abstract EditJob undo(long[] pos, BlockState[] before, int size);

    /**
     * The client level's state at a position, when loaded and without a block entity; null otherwise.
     * The whole lookup is null without a level.
     */
    private static LongFunction<BlockState> worldLookup(Minecraft mc) {
        ClientLevel level = mc.level;
        if (level == null) return null;
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
        return packed -> {
            at.set(packed);
            // Cells with a block entity are never offered, so a fill never covers one.
            return level.isLoaded(at) && level.getBlockEntity(at) == null ? level.getBlockState(at) : null;
        };
    }

    /** The check the queue uses to confirm a box's command landed: its first corner and its state. */
    protected static CommandQueue.Check checkFor(Boxes.Box b) {
        // Only the first corner is checked, not the whole box.
        return new CommandQueue.Check(new BlockPos(b.x0(), b.y0(), b.z0()), b.state());
    }
}
