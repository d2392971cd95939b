/*
 * Streams a paste plan to the server as binary messages and follows the server's status replies
 * until each request ends. Each request becomes a job stored by id, and a paste's tick drains an
 * outbox. The outbox is refilled one 16-block section at a time: block-entity chunks come first,
 * then block batches. Sending is capped per tick and by how far it runs ahead of the server's
 * reported progress. Replies are decoded in tryReceive, matched to a job by id, reset its silence
 * counter and are handed to on(), and finished jobs leave the map. An undo takes over its paste's
 * id so the server's answer for that id reaches it.
 */
package com.telrario.common.edit;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.hooks.ClientHooks;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Server-authoritative paste: the sender streams the plan in bounded chunks and
 * the server applies them.
 *
 * One {@link Paste} per request, sending at most {@link #MESSAGES_PER_TICK}
 * messages a tick and staying at most {@link #WINDOW} blocks ahead of what the
 * server reports written.
 */
final class PolicyPasteBackend implements EditBackend {

    /** Messages sent per tick at most. */
    private static final int MESSAGES_PER_TICK = 12;

    /** Blocks that may be sent but not yet reported written. */
    private static final int WINDOW = 262_144;

    /** Ticks without any status before a job fails. */
    private static final int SILENCE_TICKS = 1200;

    /**
     * An undo that has started is stored under two keys, its own id and the id of the paste it
     * reverses, so removal is done by identity rather than by key.
     */
    private final Map<Integer, Job> jobs = new HashMap<>();
    /** Non-zero: zero comes back on an Error whose request never parsed, and must not match a job. */
    private int nextJob = 1;
    /**
     * Set only after both channel registrations succeed, and available() refuses while it is
     * false.
     */
    private boolean registered;

    @Override
    public String id() {
        return "server";
    }

    @Override
    public Component name() {
        return Component.translatable("telrario_edit.method.server");
    }

    void register() {
        // The outgoing paste payload is registered before the incoming status listener; if either
        // throws, registered stays false and this backend is never offered.
        try {
            EditNet.toServer(PastePayloads.Paste.TYPE, PastePayloads.Paste.CODEC);
            ClientHooks.quietPayload(
                    PastePayloads.Status.TYPE, PastePayloads.Status.CODEC,
                    p -> tryReceive(p.data()), null, new Identifier[] { PastePayloads.Paste.TYPE.id() });
            registered = true;
        } catch (RuntimeException e) {
            TelraRioCommon.LOGGER.warn(
                    "TelraRio edit: could not register the server paste channels; server paste is off", e);
        }
    }

    @Override
    public boolean available(Minecraft mc) {
        // Needs a live connection to a remote server that accepts the paste payload type, not an
        // integrated one.
        return registered && mc.getConnection() != null
                && !mc.hasSingleplayerServer() && EditNet.canSend(PastePayloads.Paste.TYPE);
    }

    @Override
    public EditJob start(Minecraft mc, EditPlan plan, boolean replace) {
        // The id is taken and then advanced, and the job is mapped before anything is sent, so no
        // reply can arrive for an unknown id; the begin message is already queued and goes out on
        // the first tick.
        Job job = new Paste(nextJob++, plan, replace);
        jobs.put(job.id, job);
        return job.entitiesNotPlaced(plan, "telrario_edit.note.entities_unsupported");
    }

    @Override
    public void reset() {
        // Drops jobs without telling the server; later replies for their ids find no job and are
        // ignored.
        jobs.clear();
        nextJob = 1;
    }

    /** Hands a status to its job; a malformed one is logged and dropped. */
    private void tryReceive(byte[] data) {
        PasteWire.Status status;
        try {
            status = PasteWire.decodeStatus(data);
        } catch (IOException e) {
            TelraRioCommon.LOGGER.warn("TelraRio edit: ignoring a malformed paste status ({} bytes): {}",
                    data.length, e.getMessage());
            return;
        }
        Job job = jobs.get(status.job());
        // An error for job 0 answers a request the server could not read; it goes to a waiting undo.
        if (job == null && status instanceof PasteWire.Error e && e.job() == 0) {
            // If several undos are waiting, which one gets the error depends on HashMap iteration
            // order.
            for (Job candidate : jobs.values()) {
                if (candidate instanceof Undo) {
                    job = candidate;
                    break;
                }
            }
        }
        if (job == null) return;
        // Any status for a job, progress included, restarts its silence count.
        job.silence = 0;
        job.on(status);
        if (job.finished) {
            Job ended = job;
            // Removing by identity also clears the second key an undo holds.
            jobs.values().removeIf(candidate -> candidate == ended);
        }
    }

    private static void send(byte[] message) {
        EditNet.send(new PastePayloads.Paste(message));
    }

    /** Common to both kinds of request: the job id and the silence watchdog. */
    private abstract static class Job extends EditJob {

        final int id;
        /**
         * Ticks since the last status for this job.
         */
        int silence;

        Job(int id) {
            this.id = id;
        }

        /** Handles a status addressed to this job. */
        abstract void on(PasteWire.Status status);

        /** Fails the job once the server has been silent too long. */
        void tickSilence() {
            if (finished) return;
            // With 1200 the job fails on the 1201st tick in a row without any status.
            if (++silence > SILENCE_TICKS) {
                fail("The server stopped answering.");
            }
        }
    }

    /** The paste itself; {@link #undoJob} reverses it. */
    private final class Paste extends Job {

        private final EditPlan plan;
        /**
         * Block-entity positions grouped by section key; a group is removed when its section is
         * packed, so its entities are queued once, just ahead of that section's blocks.
         */
        private final Map<Long, List<Long>> blockEntitiesBySection = new HashMap<>();
        private final Deque<byte[]> outbox = new ArrayDeque<>();
        /**
         * Index of the next plan entry to pack, compared with the server-reported written count
         * for the window check.
         */
        private int cursor;
        private int written;
        /**
         * True after the first message goes out; cancel() and undoJob() only involve the server
         * once it is set.
         */
        private boolean begun;
        /**
         * Guards against queuing the end message twice.
         */
        private boolean ended;

        Paste(int id, EditPlan plan, boolean replace) {
            super(id);
            this.plan = plan;
            this.total = plan.size();

            for (Long pos : plan.blockEntities().keySet()) {
                blockEntitiesBySection.computeIfAbsent(sectionOf(pos), k -> new ArrayList<>()).add(pos);
            }

            // 1: the plan places air, 2: replace existing blocks
            int flags = (planHasAir() ? 1 : 0) | (replace ? 2 : 0);

            // Queued first so the server sees the begin message before any block; without a plan
            // dimension it uses the current level's, or an empty string with no level loaded.
            outbox.add(PasteWire.begin(id, plan.dimension() != null ? plan.dimension() : currentDimension(), flags, plan.size()));
        }

        private boolean planHasAir() {
            for (BlockState entry : plan.palette()) {
                if (entry.isAir()) return true;
            }
            return false;
        }

        @Override
        public void tick(Minecraft mc) {
            if (finished) return;
            tickSilence();

            // Each pass sends exactly one message and refills the outbox only when it is empty.
            for (int sentNow = 0; sentNow < MESSAGES_PER_TICK && !cancelled; sentNow++) {
                if (outbox.isEmpty()) {
                    if (cursor >= plan.size()) {
                        // Everything is sent; the server reports when it is done.
                        if (ended) return;
                        outbox.add(PasteWire.end(id));
                        ended = true;
                    } else {
                        // With cursor 300000 and written 40000 the gap is 260000, under 262144, so
                        // another section is packed; one section can carry the gap past the
                        // window.
                        if (cursor - written >= WINDOW) return;
                        fillSection();
                    }
                }
                send(outbox.pollFirst());
                begun = true;
            }
        }

        private void fillSection() {
            // Packs the run of consecutive plan entries that share the cursor's section, so a plan
            // ordered by section yields fewest messages.
            long section = sectionOf(plan.pos(cursor));
            List<Long> pending = blockEntitiesBySection.remove(section);
            if (pending != null) {
                for (Long pos : pending) queueBlockEntity(pos, plan.blockEntities().get(pos));
            }

            // Clearing the low four bits rounds down to a multiple of 16, negatives included: -3
            // becomes -16.
            int baseX = BlockPos.getX(plan.pos(cursor)) & ~15;
            int baseY = BlockPos.getY(plan.pos(cursor)) & ~15;
            int baseZ = BlockPos.getZ(plan.pos(cursor)) & ~15;

            // Split the section into messages of at most 30000 bytes and 4096 blocks.
            List<String> palette = new ArrayList<>();
            Map<Integer, Integer> localIndex = new HashMap<>();
            short[] local = new short[4096];
            short[] state = new short[4096];
            int count = 0;
            // Each message starts with a fixed allowance of 21 bytes before any block is counted.
            int bytes = 21;

            while (cursor < plan.size() && sectionOf(plan.pos(cursor)) == section) {
                long packed = plan.pos(cursor);
                Integer slot = localIndex.get(plan.stateIndex(cursor));
                // Every block costs 2 bytes of position and 2 of palette slot; a state new to this
                // message adds 2 plus its UTF-8 name length.
                int cost = 2 + 2;
                String name = null;
                if (slot == null) {
                    name = StateStrings.of(plan.state(cursor));
                    cost += 2 + name.getBytes(StandardCharsets.UTF_8).length;
                }
                // On overflow the batch is flushed and the loop repeats without advancing cursor,
                // so the same entry is costed again against an empty palette.
                if (bytes + cost > 30000 || count == 4096) {
                    outbox.add(PasteWire.blocks(id, baseX, baseY, baseZ, palette, local, state, count));
                    palette = new ArrayList<>();
                    localIndex.clear();
                    count = 0;
                    bytes = 21;
                    continue;
                }
                if (slot == null) {
                    slot = palette.size();
                    palette.add(name);
                    localIndex.put(plan.stateIndex(cursor), slot);
                }
                int lx = BlockPos.getX(packed) - baseX;
                int ly = BlockPos.getY(packed) - baseY;
                int lz = BlockPos.getZ(packed) - baseZ;
                // x takes bits 0 to 3, z bits 4 to 7 and y bits 8 to 11; lx 3, ly 2, lz 5 gives 3
                // + 80 + 512 = 595.
                local[count] = (short) (lx | lz << 4 | ly << 8);
                state[count] = (short) (int) slot;
                count++;
                bytes += cost;
                cursor++;
            }
            if (count > 0) {
                outbox.add(PasteWire.blocks(id, baseX, baseY, baseZ, palette, local, state, count));
            }
        }

        private void queueBlockEntity(long pos, CompoundTag nbt) {
            if (nbt == null || nbt.isEmpty()) return;
            byte[] raw = nbt.toString().getBytes(StandardCharsets.UTF_8);
            // Sent in pieces small enough for one message each.
            int step = 29936;
            for (int off = 0; off < raw.length; off += step) {
                byte[] chunk = Arrays.copyOfRange(raw, off, Math.min(raw.length, off + step));
                outbox.add(PasteWire.blockEntity(id,
                        BlockPos.getX(pos), BlockPos.getY(pos), BlockPos.getZ(pos),
                        raw.length, off, chunk));
            }
        }

        @Override
        void on(PasteWire.Status status) {
            switch (status) {
                case PasteWire.Progress p -> {
                    // The server-reported count drives both the window check and the shown
                    // progress.
                    written = p.written();
                    done = p.written();
                }
                case PasteWire.Done d -> {
                    done = total;
                    changed = d.changed();
                    skipped = d.skipped();
                    if (!d.note().isEmpty()) note = d.note();
                    finished = true;
                }
                case PasteWire.Error e -> fail(e.message());
                case PasteWire.Undone u -> {
                    // Only an undo job acts on this.
                }
            }
        }

        @Override
        public void cancel() {
            if (finished) return;
            cancelled = true;
            // Unsent messages are discarded, and the server hears of the cancel only if it has
            // received anything; changed takes the last reported written count.
            outbox.clear();
            if (begun) send(PasteWire.cancel(id));
            finished = true;
            changed = done;
        }

        @Override
        public EditJob undoJob() {
            // A cancelled paste can still be undone even if no progress was reported, since the
            // server may already have written blocks.
            if (!begun || (changed == 0 && !cancelled)) return null;
            // The undo is mapped under its fresh id now and claims the paste's id on its first
            // tick.
            Undo undo = new Undo(nextJob++, id);
            jobs.put(undo.id, undo);
            return undo;
        }
    }

    /** Asks the server to restore what a paste replaced. */
    private final class Undo extends Job {

        private final int target;
        private boolean sent;

        Undo(int id, int target) {
            super(id);
            this.target = target;
        }

        @Override
        public void tick(Minecraft mc) {
            if (finished) return;
            // Replies for the pasted job's id are routed here from now on.
            if (!sent) {
                // Replaces the paste's entry, which is normally gone once the paste finished, so
                // Undone and Error replies for that id come here.
                jobs.put(target, this);
                send(PasteWire.undo(target));
                sent = true;
            }
            tickSilence();
        }

        @Override
        void on(PasteWire.Status status) {
            switch (status) {
                case PasteWire.Undone u -> {
                    changed = u.restored();
                    // Total is set from the restored count so the undo shows as complete.
                    done = total = u.restored();
                    finished = true;
                }
                case PasteWire.Error e -> fail(e.message());
                default -> { }
            }
            // Removes the borrowed entry only if it still points to this undo; tryReceive then
            // clears the entry under its own id.
            if (finished) jobs.remove(target, this);
        }

        @Override
        public void cancel() {
            // An undo always runs to the end.
        }

        @Override
        public EditJob undoJob() {
            return null;
        }
    }

    private static long sectionOf(long pos) {
        // Shifting by 4 is floor division by 16, so x -1 falls in section -1; the result is only
        // used as a key.
        return BlockPos.asLong(BlockPos.getX(pos) >> 4, BlockPos.getY(pos) >> 4, BlockPos.getZ(pos) >> 4);
    }

    private static String currentDimension() {
        ClientLevel level = Minecraft.getInstance().level;
        return level == null ? "" : level.dimension().identifier().toString();
    }
}
