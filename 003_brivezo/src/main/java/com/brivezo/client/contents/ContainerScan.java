package com.brivezo.client.contents;

import com.brivezo.client.integration.SortedBridge;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.ContainerContents;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.RandomizableContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Once every {@link #INTERVAL} ticks: finds the containers near the player
 * that the visible schematics say something about, then feeds the
 * {@linkplain ContainerChecks checks} one of two ways.
 *
 * <p>With a singleplayer server the real slots are read on the server thread
 * and the result is compared on the client. Without one, Sorted's counted
 * storage answers instead — see {@link SortedBridge}. If neither is
 * available, nothing is inferred.</p>
 *
 * <p>Live reads are de-duplicated: a new read is only queued once the
 * previous one has come back.</p>
 *
 * <p>Labels are derived from the same results and handed to
 * {@link ContainerGlance}. They wait while Sorted is installed but cannot
 * claim the glance labels, so the two never label the same container.</p>
 */
public final class ContainerScan {

    /** Ticks between scans — once a second at 20 TPS. */
    private static final int INTERVAL = 20;
    /**
     * Containers whose centre is farther than this from the player's eyes are neither read nor
     * checked.
     */
    private static final double CHECK_RADIUS = 24;
    /** Labels are only shown for containers within this distance. */
    private static final double GLANCE_RADIUS = 12;
    /** Cap on concurrent labels. */
    private static final int MAX_LABELS = 32;

    /**
     * Counts client ticks, so the first call after a reset scans at once.
     */
    private static int ticks;
    /**
     * True from queuing a live read until its reply has been handled on the client thread.
     */
    private static boolean reading;
    /**
     * Whether the last set sent to Sorted was non-empty, so it is released exactly once.
     */
    private static boolean claimed;

    private ContainerScan() {}

    /**
     * What the server said about one container, carried back to the client
     * thread along with the target being compared.
     *
     * @param slots  every item in the container, in slot order — double
     *               chests lie end to end, first half first.
     * @param locked Crafter disabled-slot flags, or {@code null} where that
     *               does not apply.
     */
    private record Actual(ContainerTargets.Target target, ItemStack[] slots, boolean[] locked) {}

    /** Called once per client tick. */
    public static void tick(Minecraft mc) {
        // With INTERVAL 20, scans run on ticks 0, 20, 40 and so on.
        if (ticks++ % INTERVAL != 0) return;
        if (mc.level == null || mc.player == null
                || !ConfigManager.get().containerContents
                || SchematicManager.count() == 0) {
            // Labels are dropped and any Sorted claim released even when nothing is scanned.
            stopLabels(mc.level == null ? null : dimOf(mc.level));
            return;
        }

        Level level = mc.level;
        String dim = dimOf(level);
        List<ContainerTargets.Target> targets = ContainerTargets.nearby(
                level, dim, mc.player.getEyePosition(), CHECK_RADIUS);

        if (targets.isEmpty()) {
            stopLabels(dim);
            return;
        }

        // A singleplayer server wins over Sorted, since it gives real slots rather than totals.
        IntegratedServer server = mc.hasSingleplayerServer() ? mc.getSingleplayerServer() : null;
        if (server != null) {
            readLive(mc, server, level, dim, targets);
        } else if (SortedBridge.isAvailable()) {
            askSorted(dim, targets);
        }
        // Otherwise: nothing to compare against.

        label(mc, level, dim, targets);
    }

    /** Forgets everything, including who owned the labels. */
    public static void reset() {
        ticks = 0;
        reading = false;
        claimed = false;
        ContainerGlance.clear();
    }

    private static String dimOf(Level level) {
        return level.dimension().identifier().toString();
    }

    private static void readLive(Minecraft mc, IntegratedServer server, Level level, String dim,
                                 List<ContainerTargets.Target> targets) {
        // Cleared only in the reply below, which runs from a finally block, so a failed read
        // cannot leave this stuck.
        if (reading) return; // Previous answer not back yet — see the class comment.
        reading = true;
        // Captured on the client so the reply can be matched against the dimension the player is
        // in by then.
        ResourceKey<Level> key = level.dimension();

        // All targets are read in a single server task, so they are compared
        // as of the same tick.
        server.execute(() -> {
            // Filled on the server thread and only read after it is handed to the client thread.
            List<Actual> got = new ArrayList<>(targets.size());
            try {
                ServerLevel world = server.getLevel(key);
                // The finally block still runs, so the reply arrives with an empty list and the
                // flag is cleared.
                if (world == null) return;
                for (ContainerTargets.Target target : targets) {
                    Actual actual = grab(world, target);
                    if (actual != null) got.add(actual);
                }
            } finally {
                // Checks and labels are only touched on the client thread.
                mc.execute(() -> {
                    reading = false;
                    if (mc.level == null || !mc.level.dimension().equals(key)) return; // Changed dimension meanwhile: the answer is about the wrong world.
                    for (Actual actual : got) {
                        // An open container is handled by the guide.
                        if (ContainerGuide.isOpen(actual.target())) continue;
                        ContainerChecks.record(dim, actual.target(),
                                ContainerContents.compare(actual.target().wanted(),
                                        actual.slots(), actual.locked()),
                                ContainerChecks.Source.LIVE);
                    }
                    // Redraw with the contents now in hand rather than
                    // waiting for the next scan.
                    if (mc.player != null) label(mc, mc.level, dim, targets);
                });
            }
        });
    }

    /**
     * Reads one server-side container into a plain value. Server thread only.
     *
     * <p>Returns {@code null} whenever the container is not a plain inventory
     * as loaded: its chunk is not loaded, it is not a container, it has a
     * different size than the target expects, or it still has a loot table.</p>
     */
    private static Actual grab(ServerLevel world, ContainerTargets.Target target) {
        ContainerContents.Wanted wanted = target.wanted();
        // Same order as ContainerTargets.halves: the RIGHT half comes first, so its slots fill the
        // front of the array.
        BlockPos[] halves = target.second() == null
                ? new BlockPos[]{target.first()}
                : new BlockPos[]{target.first(), target.second()};
        // A wanted double chest of 54 slots gives 27 per half.
        int perHalf = wanted.size() / halves.length;

        ItemStack[] slots = new ItemStack[wanted.size()];
        boolean[] locked = wanted.crafter() ? new boolean[wanted.size()] : null;

        for (int h = 0; h < halves.length; h++) {
            BlockPos pos = halves[h];
            // Never report an emptiness this scan could not see.
            if (!world.getChunkSource().hasChunk(SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getZ()))) {
                return null;
            }
            BlockEntity be = world.getBlockEntity(pos);
            // A block of another size would misplace every slot, so no partial answer is given.
            if (!(be instanceof Container container) || container.getContainerSize() != perHalf) return null;
            // Contents with a pending loot table are not generated yet; empty slots here would be
            // misleading.
            if (be instanceof RandomizableContainer loot && loot.getLootTable() != null) return null;

            for (int i = 0; i < perHalf; i++) {
                // Copies, because the result leaves the server thread while the inventory keeps
                // changing.
                slots[h * perHalf + i] = container.getItem(i).copy();
                if (locked != null && be instanceof CrafterBlockEntity crafter) {
                    locked[i] = crafter.isSlotDisabled(i);
                }
            }
        }
        return new Actual(target, slots, locked);
    }

    private static void askSorted(String dim, List<ContainerTargets.Target> targets) {
        for (ContainerTargets.Target target : targets) {
            ContainerContents.Wanted wanted = target.wanted();
            // Crafters and open containers are never judged from Sorted's totals.
            if (wanted.crafter() || ContainerGuide.isOpen(target)) continue;

            // Sorted is asked only about the first half's position.
            long pos = target.first().asLong();
            Map<String, Integer> have = SortedBridge.contentsAt(dim, pos);
            if (have == null) continue; // Never counted: silent, not "missing".

            // Compare per-item totals against Sorted's aggregates. Sorted's
            // keys carry only the item id.
            Map<String, Integer> want = new HashMap<>();
            boolean plain = true;
            for (ItemStack stack : wanted.slots()) {
                if (stack.isEmpty()) continue;
                // Totals are per item id. Slots of 32 stone and 16 stone give one entry of 48.
                want.merge(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(), stack.getCount(), Integer::sum);
                if (!stack.getComponentsPatch().isEmpty()) plain = false;
            }
            // Map equality: the same ids with the same counts, and no extra ids on either side.
            boolean ok = want.equals(have);
            // Matching totals prove nothing about slot order or components:
            // such matches are left unrecorded.
            if (ok && (wanted.ordered() || !plain)) continue;

            ContainerChecks.recordSorted(dim, target, ok, SortedBridge.lastSeenAt(dim, pos));
        }
    }

    private static void label(Minecraft mc, Level level, String dim, List<ContainerTargets.Target> targets) {
        if (!ConfigManager.get().containerGlance || (SortedBridge.isInstalled() && !SortedBridge.canClaimGlance())) {
            stopLabels(dim);
            return;
        }

        double radiusSq = GLANCE_RADIUS * GLANCE_RADIUS;
        Vec3 eye = mc.player.getEyePosition();
        List<ContainerTargets.Target> nearest = new ArrayList<>(targets);
        // Nearest first, so the MAX_LABELS cap keeps the closest containers.
        nearest.sort(Comparator.comparingDouble(t -> t.first().distToCenterSqr(eye)));

        List<ContainerGlance.Entry> entries = new ArrayList<>();
        for (ContainerTargets.Target tgt : nearest) {
            // Safe to stop here: every later target is at least this far away.
            if (entries.size() >= MAX_LABELS || tgt.first().distToCenterSqr(eye) > radiusSq) break;
            ContainerChecks.State st = ContainerChecks.stateOf(dim, tgt);
            // Matched containers get no label.
            if (st == ContainerChecks.State.MATCHED) continue;
            if (ContainerGuide.isOpen(tgt)) continue; // The guide owns this one.
            ContainerGlance.Entry e = ContainerGlance.entryFor(level, tgt, st == ContainerChecks.State.DIFFERS);
            if (e != null) entries.add(e);
        }
        ContainerGlance.publish(entries);

        // Claim/release only at the edges, or we would republish an empty set
        // every scan.
        Set<Long> covered = ContainerGlance.covered();
        // Sends a set while labels exist, and one final empty set when they go away.
        if (!covered.isEmpty() || claimed) {
            SortedBridge.claimGlance(dim, covered);
            claimed = !covered.isEmpty();
        }
    }

    private static void stopLabels(String dim) {
        ContainerGlance.clear();
        if (claimed) {
            // An empty set gives up the claim.
            SortedBridge.claimGlance(dim, java.util.Set.of());
            claimed = false;
        }
    }
}
