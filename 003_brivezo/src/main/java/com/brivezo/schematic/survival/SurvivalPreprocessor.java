/*
 * Works out, off the client thread, which blueprint cells accept a base block given what sits on
 * top of them, and which cover flags each base cell gets. submit takes a snapshot of the rules
 * version, the block swaps and the schematic, then queues a task on one worker thread. The task
 * throws its result away if any of the three has changed by the time it finishes. Otherwise it
 * stores the plan with its version, and if anything was marked it asks the client thread to
 * refresh the diff. build scans every layer below the top, resolving each distinct state once
 * through caches.
 */
package com.brivezo.schematic.survival;

import com.brivezo.Buildprint;
import com.brivezo.client.render.BlockStateResolver;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.compare.DiffService;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.model.Schematic;
import com.brivezo.schematic.model.SchematicBlocks;
import com.brivezo.schematic.swap.BlockSwaps;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Builds a SurvivalPlan for a loaded blueprint on a single low-priority background thread.
 */
public final class SurvivalPreprocessor {

    /**
     * A single thread runs builds one at a time in queue order. As a daemon it does not keep the
     * JVM alive, and its minimum priority keeps it behind other work.
     */
    private static final ExecutorService WORKER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "buildprint-survival-preprocess");
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        return thread;
    });
    /**
     * The count rises before a task is queued and falls in its finally, so it covers tasks that
     * are queued or running, including those that return early or throw.
     */
    private static final AtomicInteger PENDING = new AtomicInteger();

    private SurvivalPreprocessor() {
    }

    public static boolean busy() {
        return PENDING.get() > 0;
    }

    /**
     * Queues a plan build for the blueprint, unless survival rules are off or the plan
     * is already current for the rules version.
     */
    public static void submit(LoadedSchematic loaded) {
        // This branch stores the plan at once, without queuing a task.
        if (!SurvivalRules.enabled()) {
            // rules off: record the empty plan for the current version
            loaded.setSurvivalPlan(SurvivalPlan.EMPTY, SurvivalRules.version());
            return;
        }

        // already built for the current rules
        if (loaded.survivalPlanVersion() == SurvivalRules.version()) return;

        // The schematic is later compared by reference and the swaps with equals.
        long builtFor = SurvivalRules.version();
        BlockSwaps builtWith = loaded.blockSwaps();
        Schematic builtOn = loaded.schematic();
        // The count rises before execute, so busy() is already true when submit returns.
        PENDING.incrementAndGet();
        WORKER.execute(() -> {
            try {
                // the schematic was replaced while this was queued
                if (builtOn != loaded.schematic()) return;

                // The timestamp is used only for the elapsed milliseconds in the debug log.
                long started = System.nanoTime();
                SurvivalPlan plan = build(loaded);
                // drop the result if the rules, the swaps or the schematic changed meanwhile
                if (builtFor != SurvivalRules.version()
                        || !builtWith.equals(loaded.blockSwaps())
                        || builtOn != loaded.schematic()) {
                    return;
                }
                // The plan is stamped with the version it was built for, so a later submit under
                // the same version skips rebuilding it.
                loaded.setSurvivalPlan(plan, builtFor);

                // An empty result skips both the log and the diff refresh.
                if (plan.substitutions() > 0) {
                    Buildprint.LOGGER.debug("[buildprint] survival pre-parse: \"{}\" — {} cell(s) accept the dirt or netherrack a cover turns them to, or the grass it turns, {} ms",
                        loaded.displayName(), plan.substitutions(), (System.nanoTime() - started) / 1_000_000L);
                    // refresh the diff on the client thread
                    Minecraft mc = Minecraft.getInstance();
                    // The refresh runs on the client thread, and only while a level is loaded.
                    mc.execute(() -> {
                        if (mc.level != null) DiffService.refreshLoaded(loaded);
                    });
                }
            } catch (Throwable t) {
                // Catching Throwable keeps the worker alive. No plan is stored, so the version
                // stays old and a later submit tries again.
                Buildprint.LOGGER.warn("[buildprint] survival pre-parse failed for \"{}\"",
                    loaded.displayName(), t);
            } finally {
                PENDING.decrementAndGet();
            }
        });
    }

    private static SurvivalPlan build(LoadedSchematic loaded) {
        SchematicBlocks blocks = loaded.schematic().blocks();
        int width = blocks.width;
        int height = blocks.height;
        int length = blocks.length;
        SurvivalPlan.Builder planBuilder = new SurvivalPlan.Builder(width, height, length);

        // per-state caches
        Map<BlockStateRef, Block> decaying = new HashMap<>();
        // A null result is cached in decaying and base as well, which is why containsKey is
        // checked rather than a null from get.
        Map<BlockStateRef, BlockState> resolved = new HashMap<>();
        Map<BlockStateRef, Block> base = new HashMap<>();

        // the top layer has nothing above it, so it is skipped
        for (int y = 0; y < height - 1; y++) {
            // When height is 0 or 1 the outer loop never runs, and build returns EMPTY.
            for (int z = 0; z < length; z++) {
                for (int x = 0; x < width; x++) {
                    BlockStateRef ref = blocks.get(x, y, z);
                    if (ref.isAir()) continue;

                    Block self;
                    if (decaying.containsKey(ref)) {
                        self = decaying.get(ref);
                    } else {
                        Block resolvedBlock = BlockStateResolver.resolve(ref).getBlock();
                        self = SurvivalRules.decays(resolvedBlock) ? resolvedBlock : null;
                        decaying.put(ref, self);
                    }

                    // a cell that does not decay only matters if it is a base block
                    Block wantsBase = null;
                    // The base test runs only for states that do not decay, so a decaying state is
                    // never treated as a base.
                    if (self == null) {
                        if (base.containsKey(ref)) {
                            wantsBase = base.get(ref);
                        } else {
                            Block resolvedBlock = BlockStateResolver.resolve(ref).getBlock();
                            wantsBase = SurvivalRules.isBase(resolvedBlock) ? resolvedBlock : null;
                            base.put(ref, wantsBase);
                        }
                        if (wantsBase == null) continue;
                    }

                    // The loop stops at height-2, so y+1 is always inside the grid.
                    BlockStateRef aboveRef = blocks.get(x, y + 1, z);
                    if (aboveRef.isAir()) continue;
                    BlockState above = resolved.computeIfAbsent(aboveRef, BlockStateResolver::resolve);

                    // wantsBase is set only when self is null, so each cell takes exactly one of
                    // these two branches.
                    if (wantsBase != null) {
                        // Flags of zero mark nothing and are not counted.
                        planBuilder.markBaseCover(x, y, z, SurvivalRules.baseCover(wantsBase, above));
                    } else if (SurvivalRules.coveredBy(self, above)) {
                        planBuilder.markAcceptsBase(x, y, z);
                    }
                }
            }
        }
        // When nothing was counted, the shared EMPTY plan is returned.
        return planBuilder.build();
    }
}
