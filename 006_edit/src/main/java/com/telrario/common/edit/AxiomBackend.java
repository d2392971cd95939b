package com.telrario.common.edit;

import com.telrario.common.TelraRioCommon;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.Strategy;

/**
 * Writing through Axiom: over the server plugin's protocol when it is active, otherwise through
 * the Axiom client mod. Block entities the packets don't carry are replayed through {@code /data}.
 */
final class AxiomBackend implements EditBackend {
    /**
     * Sections per section-buffer packet; buildPacket stops at this count or at MAX_PACKET_BYTES,
     * whichever comes first.
     */
    private static final int SECTIONS_PER_PACKET = 6;
    private static final int MAX_PACKET_BYTES = 30_000;
    /**
     * Packed position at the lowest x, y and z a BlockPos long can hold. send() writes it after
     * the last section to close the list. A section key is block coordinates shifted right by 4,
     * so it can never equal this.
     */
    private static final long END = BlockPos.asLong(-(1 << 25), -(1 << 11), -(1 << 25));
    /**
     * Palette default for every section. Cells the plan doesn't cover, and blocks the server
     * lacks, are written as this so their current block is kept.
     */
    private static final BlockState KEEP = Blocks.VOID_AIR.defaultBlockState();
    /** Cells each client-mod push call carries. */
    private static final int MOD_BATCH = 4096;
    /** Ticks to wait for a pushed cell to show up before giving up on the mod. */
    private static final int PROOF_TICKS = 100;
    /** Nanoseconds a tick's work may take while the changes are checked. */
    private static final long CHECK_BUDGET = 4_000_000L;
    /** Byte budget for block entity data in one section part; a larger single entry goes through /data. */
    private static final int DATA_PER_PART = 20_000;
    /** How long freshly spawned entities get before they are checked, in ticks. */
    private static final int ENTITY_TICKS = 40;

    /**
     * Shared by every job of this backend and ticked by the backend rather than the job, so queued
     * /data commands keep running after a job finishes.
     */
    private final CommandQueue dataQueue = new CommandQueue("Axiom block data");
    /**
     * Set once a pushed cell is seen to land; later jobs skip the proof until reset().
     */
    private boolean modProven;
    /**
     * Non-null once the mod failed its proof; available() then rules the mod out until reset().
     */
    private String modRefused;
    /** Called when the Axiom mod is found not to apply pushed blocks. */
    Runnable onRefused = () -> {};

    /** Registers the Axiom protocol handlers. */
    void register() {
        AxiomProtocol.register();
    }

    @Override
    public String id() {
        return "axiom";
    }

    @Override
    public Component name() {
        return Component.translatable("telrario_edit.method.axiom");
    }

    @Override
    public boolean available(Minecraft mc) {
        // The server plugin's protocol wins over the client mod whenever it is active.
        if (AxiomProtocol.active()) {
            return true;
        }
        // The mod path needs a remote server: not in singleplayer and not without a connection.
        return modRefused == null
                && mc.getConnection() != null
                && !mc.hasSingleplayerServer()
                && AxiomModBridge.present();
    }

    @Override
    public String refusal() {
        return modRefused != null ? modRefused : AxiomProtocol.goodbye();
    }

    @Override
    public EditJob start(Minecraft mc, EditPlan plan, boolean replace) {
        boolean plugin = AxiomProtocol.active();
        // Block entity data goes into packets only over the plugin and with its nbt permission;
        // otherwise it is left for /data.
        boolean nbt = plugin && AxiomProtocol.allows("axiom.build.nbt");
        // Entities are sent only when the plan has some and the plugin allows spawning; otherwise
        // the job gets an empty list and a note saying why.
        boolean entities = !plan.entities().isEmpty() && AxiomProtocol.canSpawnEntities();
        var job = new Job(
            new ClientChanges(plan, replace, !AxiomProtocol.axiomModInstalled()),
            plan.blockEntities(),
            ServerCommands.has(mc, "data"),
            nbt,
            entities ? plan.entities() : List.of());
        if (entities) {
            return job;
        }
        return job.entitiesNotPlaced(
            plan,
            plugin
                ? "telrario_edit.note.entities_axiom_permission"
                : "telrario_edit.note.entities_unsupported");
    }

    @Override
    public void tick(Minecraft mc) {
        dataQueue.tick(mc);
    }

    @Override
    public void reset() {
        AxiomProtocol.reset();
        dataQueue.reset();
        modProven = false;
        modRefused = null;
    }

    boolean dataActive() {
        return dataQueue.recentlyActive();
    }

    CommandQueue dataQueue() {
        return dataQueue;
    }

    private final class Job extends EditJob {
        /** Computes the changes to send; null for the undo job, whose changes are given. */
        private final ClientChanges check;
        private final Map<Long, CompoundTag> blockEntities;
        private final boolean data;
        private final boolean nbt;
        /**
         * Positions whose block entity data went out in a packet; queueData skips these.
         */
        private final Set<Long> dataSent = new HashSet<>();
        private final List<CompoundTag> entities;
        /**
         * Null until entities are spawned; once set, tick only waits out ENTITY_TICKS and then
         * checks them.
         */
        private List<UUID> spawned;
        private int entityTicks;
        /** Entities an undo removes first; only the undo job carries any. */
        private List<UUID> removeFirst = List.of();
        /**
         * pos, states and before are parallel and hold size cells; the cells before cursor have
         * been sent.
         */
        private long[] pos;
        private BlockState[] states;
        private BlockState[] before;
        private int size;
        private int cursor;
        private boolean sending;
        private boolean dataQueued;
        /**
         * Cells whose block the server doesn't know; they are sent as KEEP and not counted as
         * changed.
         */
        private int unknown;
        private final Set<Block> unknownBlocks = new LinkedHashSet<>();
        /** A cell the mod pushed, watched until it lands to prove the mod writes. */
        private BlockPos proofPos;

        private BlockState proofState;
        private int proofTicks;
        /**
         * A packet that is built but not yet sent. It is kept across ticks while the protocol
         * won't let it be spent.
         */
        private List<byte[]> packet;
        private int packetEnd;
        private int packetUnknown;
        /** Positions whose block entity data the built packet carries; added to dataSent once it is sent. */
        private List<Long> packetData;

        Job(
            ClientChanges check,
            Map<Long, CompoundTag> blockEntities,
            boolean data,
            boolean nbt,
            List<CompoundTag> entities
        ) {
            this.check = check;
            this.blockEntities = blockEntities;
            this.data = data;
            this.nbt = nbt;
            this.entities = entities;
        }

        /**
         * Undo job. The cells are given, so it starts sending at once. before stays null, so
         * undoJob on it returns null and an undo can't itself be undone.
         */
        Job(long[] pos, BlockState[] states, int size) {
            this.check = null;
            this.blockEntities = Map.of();
            this.data = false;
            this.nbt = false;
            this.entities = List.of();
            this.pos = pos;
            this.states = states;
            this.size = size;
            this.total = size;
            this.sending = true;
        }

        @Override
        public void tick(Minecraft mc) {
            if (finished) {
                return;
            }
            if (mc.level == null) {
                fail("You left the world.");
                return;
            }
            // Runs once, before any block is sent, and is cleared so later ticks skip it.
            if (!removeFirst.isEmpty()) {
                if (AxiomProtocol.canDeleteEntities()) {
                    AxiomEntities.delete(removeFirst);
                } else {
                    entityNote = Component.translatable("telrario_edit.note.axiom_undo_entities", removeFirst.size()).getString();
                }
                removeFirst = List.of();
            }
            // Entities are the last phase, after every block and all block entity data.
            if (spawned != null) {
                // Give the server a moment before checking which entities exist.
                if (++entityTicks < ENTITY_TICKS) {
                    return;
                }
                var outcome = AxiomEntities.check(mc, entities, spawned);
                entitiesPlaced = outcome.placed();
                entitiesSkipped += outcome.missing();
                if (outcome.note() != null) {
                    entityNote = entityNote == null ? outcome.note() : entityNote + " " + outcome.note();
                }
                finished = true;
                return;
            }
            if (!sending) {
                // Changes are computed in slices of about 4 ms per tick; false means more is left.
                if (!check.advance(mc.level, System.nanoTime() + CHECK_BUDGET)) {
                    return;
                }
                // Copied once; from here on the job only sends.
                this.pos = check.pos;
                this.states = check.target;
                this.before = check.before;
                this.size = check.size;
                this.skipped = check.skipped();
                this.total = size;
                this.sending = true;
            }
            // The route is picked again on each tick. Losing the plugin mid-job falls back to the
            // mod, or fails when neither is there.
            if (AxiomProtocol.active()) {
                sendSections(mc);
            } else if (AxiomModBridge.present()) {
                sendThroughMod(mc);
            } else {
                fail(
                    AxiomProtocol.goodbye() == null || AxiomProtocol.goodbye().isEmpty()
                        ? "The server turned Axiom off."
                        : AxiomProtocol.goodbye());
                return;
            }
            if (finished) {
                return;
            }
            done = cursor;
            if (cursor < size || (proofPos != null && !AxiomProtocol.active())) {
                return;
            }
            // Block entity data that no packet carried is queued once, after the last cell is
            // sent.
            if (!dataQueued) {
                queueData();
            }
            // The queue is shared, so this waits until it is empty, including other jobs'
            // commands. When the queue is blocked, the job finishes with the reason as a note.
            if (dataQueue.blockedReason() != null) {
                note = dataQueue.blockedReason();
            } else if (dataQueue.size() > 0) {
                return; // block entity data still landing
            }
            if (unknown > 0) {
                note = note == null ? unknownNote() : unknownNote() + " " + note;
            }
            // Example: 1,000 cells with 12 unknown to the server give 988 changed.
            changed = size - unknown;
            // A null UUID marks an entity that was never sent.
            if (!entities.isEmpty()) {
                spawned = AxiomEntities.spawn(entities);
                for (var uuid : spawned) {
                    if (uuid == null) {
                        entitiesSkipped++; // could not be sent
                    }
                }
                if (entitiesSkipped > 0) {
                    entityNote = Component.translatable("telrario_edit.note.entities_too_big", entitiesSkipped).getString();
                }
                return;
            }
            finished = true;
        }

        private void sendSections(Minecraft mc) {
            // When spend() refuses, the built packet stays in packet and is retried next tick
            // without rebuilding. cursor only moves after a send.
            while (cursor < size) {
                if (packet == null) {
                    buildPacket();
                }
                if (!AxiomProtocol.spend(packet.size())) {
                    return;
                }
                send(mc, packet);
                cursor = packetEnd;
                unknown += packetUnknown;
                dataSent.addAll(packetData);
                packet = null;
            }
        }

        /**
         * Packs the sections from {@code cursor} into one packet, up to {@link #SECTIONS_PER_PACKET}
         * sections and {@link #MAX_PACKET_BYTES}. A section whose block entity data passes
         * {@link #DATA_PER_PART} is cut there and ends the packet; cells left unset keep their block.
         */
        private void buildPacket() {
            var parts = new ArrayList<byte[]>();
            int bytes = 0;
            int end = cursor;
            int unknownCells = 0;
            var dataCells = new ArrayList<Long>();
            boolean capped = false;
            // Cells of one section must sit next to each other in pos. A section that shows up
            // again later goes out as another part with the same key.
            while (end < size && parts.size() < SECTIONS_PER_PACKET && !capped) {
                long key = sectionKey(pos[end]);
                var container = new PalettedContainer<>(KEEP, Strategy.createForBlockStates(AxiomProtocol.blockIds()));
                int progress = end;
                int sectionUnknown = 0;
                int sectionData = 0;
                var bes = new ArrayList<byte[]>();
                var besAt = new ArrayList<Long>();
                while (progress < size && sectionKey(pos[progress]) == key) {
                    long cellPos = pos[progress];
                    BlockState state = states[progress];
                    byte[] be = null;
                    if (!AxiomProtocol.serverHas(state)) {
                        unknownBlocks.add(state.getBlock());
                        // This adds to unknown only once the part is accepted; the cell keeps its
                        // current block.
                        state = KEEP;
                        sectionUnknown++;
                    } else if (nbt && state.hasBlockEntity()) {
                        be = blockEntity(cellPos, blockEntities.get(cellPos));
                        // Too large for a packet; /data places it later.
                        if (be != null && be.length > DATA_PER_PART) {
                            be = null;
                        } else if (be != null && sectionData + be.length > DATA_PER_PART) {
                            // End the section and the packet here; the rest goes in the next packet.
                            capped = true;
                            // The cell isn't consumed: progress stays on it, and the next packet
                            // starts there with a fresh KEEP container. It can't be a section's
                            // first cell, since a single entry over DATA_PER_PART was already
                            // dropped, so every packet moves at least one cell.
                            break;
                        }
                    }
                    // The low four bits give the cell's place inside its 16x16x16 section.
                    container.set(
                        BlockPos.getX(cellPos) & 15,
                        BlockPos.getY(cellPos) & 15,
                        BlockPos.getZ(cellPos) & 15,
                        state);
                    if (be != null) {
                        bes.add(be);
                        besAt.add(cellPos);
                        sectionData += be.length;
                    }
                    progress++;
                }
                // Part layout: section key, palette container, then the count and bytes of the
                // block entity entries.
                var tmp = new FriendlyByteBuf(Unpooled.buffer());
                tmp.writeLong(key);
                container.write(tmp);
                tmp.writeVarInt(bes.size());
                for (var be : bes) {
                    tmp.writeBytes(be);
                }
                var part = new byte[tmp.readableBytes()];
                tmp.readBytes(part);
                // A part that would push the packet past MAX_PACKET_BYTES is dropped and rebuilt
                // as the first part of the next packet. The first part is always taken, so
                // progress never stalls. The unknown count and data positions are taken only below,
                // once the part is accepted; dataSent gets them once the packet is sent.
                if (!parts.isEmpty() && bytes + part.length > MAX_PACKET_BYTES) {
                    break;
                }
                parts.add(part);
                bytes += part.length;
                end = progress;
                unknownCells += sectionUnknown;
                dataCells.addAll(besAt);
            }
            packet = parts;
            packetEnd = end;
            packetUnknown = unknownCells;
            packetData = dataCells;
        }

        private String unknownNote() {
            // Names at most three blocks; with five unknown kinds, three are named plus a count of
            // 2 more.
            var names = new ArrayList<String>();
            for (var block : unknownBlocks) {
                names.add(block.getName().getString());
            }
            var shown = String.join(", ", names.subList(0, Math.min(3, names.size())));
            if (names.size() > 3) {
                shown = Component.translatable("telrario_edit.note.and_more", shown, names.size() - 3).getString();
            }
            return Component.translatable("telrario_edit.note.unknown_blocks_named", unknown, shown).getString();
        }

        /**
         * Pushes the blocks through the Axiom client mod. Until a push is seen to land, the first
         * cell of each batch is watched; if it doesn't show up within {@link #PROOF_TICKS}, the mod
         * is refused.
         */
        private void sendThroughMod(Minecraft mc) {
            packet = null;
            if (modRefused != null) {
                fail(modRefused);
                return;
            }
            // While a proof cell is watched, no further batch is pushed. Only the block is
            // compared, not the full state.
            if (proofPos != null) {
                if (mc.level.getBlockState(proofPos).getBlock() != proofState.getBlock()) {
                    // After PROOF_TICKS ticks without the block, the mod is refused for every job
                    // until reset().
                    if (++proofTicks > PROOF_TICKS) {
                        modRefused = Component.translatable("telrario_edit.error.axiom_mod").getString();
                        fail(modRefused);
                        onRefused.run();
                    }
                    return;
                }
                modProven = true;
                proofPos = null;
            }
            if (cursor >= size) {
                return;
            }
            // One batch per tick once the mod is proven; for example, 10,000 cells take three
            // ticks (4096, 4096, 1808).
            int end = Math.min(size, cursor + MOD_BATCH);
            if (!AxiomModBridge.push(pos, states, cursor, end)) {
                fail(Component.translatable("telrario_edit.error.axiom_mod").getString());
                return;
            }
            // Only the first cell of a batch is watched, and only until the mod has been proven
            // once.
            if (!modProven) {
                proofPos = BlockPos.of(pos[cursor]);
                proofState = states[cursor];
                proofTicks = 0;
            }
            cursor = end;
        }

        private void queueData() {
            dataQueued = true;
            if (blockEntities.isEmpty()) {
                return;
            }
            int queued = 0;
            for (int i = 0; i < size; i++) {
                var tag = blockEntities.get(pos[i]);
                if (tag == null || tag.isEmpty() || dataSent.contains(pos[i])) {
                    continue;
                }
                // Without /data nothing is queued; the note tells the player instead.
                if (!data) {
                    note = Component.translatable("telrario_edit.note.no_data").getString();
                    return;
                }
                var at = BlockPos.of(pos[i]);
                DataCommands.queue(dataQueue, at.getX(), at.getY(), at.getZ(), tag, this);
                queued++;
            }
            TelraRioCommon.LOGGER.debug("TelraRio edit: {} block entities queued as /data commands", queued);
        }

        @Override
        public void cancel() {
            if (finished) {
                return;
            }
            cancelled = true;
            // Blocks already sent stay changed.
            changed = cursor - unknown;
            finished = true;
        }

        @Override
        public EditJob undoJob() {
            // Undo restores the sent cells and removes the spawned entities, so an undo exists
            // even when no block changed.
            var placed = new ArrayList<UUID>();
            if (spawned != null) {
                for (var uuid : spawned) {
                    if (uuid != null) {
                        placed.add(uuid);
                    }
                }
            }
            if ((before == null || cursor == 0) && placed.isEmpty()) {
                return null;
            }
            // Only the first cursor cells are restored, so a cancelled job undoes just what was
            // sent.
            var undo = new Job(Arrays.copyOf(pos, cursor), Arrays.copyOf(before, cursor), cursor);
            undo.removeFirst = placed;
            return undo;
        }
    }

    /**
     * One block entity entry: local position, uncompressed NBT length, a zero byte, then the NBT
     * as stored zstd frames. Null for empty data or a write error, which leaves that cell's data
     * to /data.
     */
    private static byte[] blockEntity(long pos, CompoundTag data) {
        if (data == null || data.isEmpty()) {
            return null;
        }
        try {
            var raw = new ByteArrayOutputStream();
            NbtIo.write(data, new DataOutputStream(raw));
            var nbt = raw.toByteArray();
            var buf = new FriendlyByteBuf(Unpooled.buffer());
            // x goes in bits 0-3, y in 4-7 and z in 8-11; for example, local (3, 5, 9) packs to 3
            // + 80 + 2304 = 2387.
            buf.writeShort((BlockPos.getX(pos) & 15) | ((BlockPos.getY(pos) & 15) << 4) | ((BlockPos.getZ(pos) & 15) << 8));
            buf.writeVarInt(nbt.length);
            buf.writeByte(0);
            buf.writeByteArray(ZstdFrames.stored(nbt));
            var out = new byte[buf.readableBytes()];
            buf.readBytes(out);
            return out;
        } catch (IOException e) {
            return null;
        }
    }

    /** The packed section coordinates of a block position. */
    private static long sectionKey(long pos) {
        // The arithmetic shift floors, so negative coordinates map correctly: block (35, -1, 16)
        // lies in section (2, -1, 1).
        return BlockPos.asLong(
            BlockPos.getX(pos) >> 4,
            BlockPos.getY(pos) >> 4,
            BlockPos.getZ(pos) >> 4);
    }

    /**
     * One section-buffer packet per call, each with a fresh UUID; END closes the section list.
     */
    private static void send(Minecraft mc, List<byte[]> sections) {
        var buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeResourceKey(mc.level.dimension());
        buf.writeUUID(UUID.randomUUID());
        buf.writeByte(0);
        for (var section : sections) {
            buf.writeBytes(section);
        }
        buf.writeLong(END);
        buf.writeVarInt(AxiomProtocol.available());
        AxiomProtocol.send(AxiomProtocol.SET_BUFFER, buf);
    }
}
