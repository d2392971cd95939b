package com.brivezo.client.assist;

import com.brivezo.client.carried.CarriedPull;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.client.render.BlockStateResolver;
import com.brivezo.config.BuildprintConfig;
import com.brivezo.config.ConfigManager;
import com.brivezo.schematic.LoadedSchematic;
import com.brivezo.schematic.SchematicManager;
import com.brivezo.schematic.compare.CellStatus;
import com.brivezo.schematic.compare.DiffCache;
import com.brivezo.schematic.compare.DiffScanner;
import com.brivezo.schematic.compare.OpenCells;
import com.brivezo.schematic.compare.PendingCells;
import com.brivezo.schematic.compare.SchematicDiff;
import com.brivezo.schematic.model.BlockStateRef;
import com.brivezo.schematic.survival.SurvivalRules;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Finds the next block worth placing. {@link #tick} keeps a {@link Walk}
 *  going a slice a tick and publishes its answer through {@link #target}. */
public final class NextBlockPlanner {

    /** How often the search re-runs with nothing changed. */
    private static final int REFRESH_TICKS = 20;

    /** Time the search may spend in a tick, and how many cells pass between
     *  clock reads. */
    private static final long NANOS_PER_TICK = 2_000_000;
    /**
     * The 2 ms budget is checked only every 32 cells, so a tick can run up to 31 cells past its
     * deadline.
     */
    private static final int CLOCK_EVERY = 32;

    /** The most cells one tick may try to solve. */
    private static final int WORK_PER_STEP_PLACEHOLDER_UNUSED = 0;
    private static final int SOLVES_PER_TICK = 12;

    /** Work allowed to the cell walk per step. */
    private static final int WORK_PER_STEP = 1_000_000;

    /** Set when a block or chunk change touched cached support. */
    private static boolean supportChanged;
    /** The rules the cached support was computed under. */
    private static long supportRules;

    /** Distance within which cells are solved; farther ones are hinted unsolved. */
    private static final double SOLVE_WITHIN = 8.0;

    private static final long NEVER = Long.MIN_VALUE;

    private NextBlockPlanner() {}

    /** A suggested spot: where, what, its icon, and whether it still needs support. */
    public record Hint(BlockPos pos, Component name, ItemStack icon, boolean needsSupport) {}

    /**
     * Volatile, so a reader on another thread sees the latest published hint.
     */
    private static volatile Hint target;

    /** The spot to highlight, or null. */
    public static Hint target() {
        return target;
    }

    /** Whether no search is in progress. */
    public static boolean settled() {
        return walk == null;
    }

    /** The search in progress, or null. */
    private static Walk walk;

    /** Signature of what the current search was started against. */
    private static long inputs = Long.MIN_VALUE;

    /** Diff generations the current search saw. */
    private static long diffsSeen;

    /** Where the player stood when the search started. */
    private static BlockPos plannedAt;
    private static int sinceSearch;

    /**
     * Keyed by schematic id and rebuilt on every start, so sources of schematics no longer shown
     * drop out.
     */
    private static Map<Integer, OpenCells.Source> sources = new HashMap<>();

    /** Called when a block changes in the world. */
    public static void blockChanged(int x, int y, int z) {
        for (OpenCells.Source source : sources.values()) {
            // Or-ed, so one reported change stays set until the next restart clears it.
            supportChanged |= source.blockChanged(x, y, z);
        }
    }

    /** Called when a chunk arrives. */
    public static void chunkLoaded(int chunkX, int chunkZ) {
        for (OpenCells.Source source : sources.values()) {
            supportChanged |= source.chunkLoaded(chunkX, chunkZ);
        }
    }

    public static void tick(Minecraft mc) {
        if (!ConfigManager.get().highlightNextBlock || mc.player == null
                || mc.level == null || mc.gameMode == null) {
            target = null;
            walk = null;
            // Resetting makes the next enabled tick count as changed and start a replacing walk.
            inputs = Long.MIN_VALUE;
            return;
        }
        BlockPos pNow = mc.player.blockPosition();
        long sig = inputs(mc);
        long diffNow = diffs(mc);
        sinceSearch++;

        /* A target that is no longer buildable is dropped at once. */
        boolean filled = target != null
                && PlaceTargeter.buildableAt(mc, target.pos()) == null;
        if (filled) target = null;

        /* Restart on changed inputs or a filled target; otherwise, once the
         * last search is done, when anything else moved or it is time. */
        boolean changed = sig != inputs;
        // Changed inputs or a filled target interrupt a running walk. Player movement, diff
        // changes, support changes and the refresh only start a new walk once the current one has
        // finished.
        if (changed || filled || (walk == null && (supportChanged
                || diffNow != diffsSeen || !pNow.equals(plannedAt)
                || sinceSearch >= REFRESH_TICKS))) {
            supportChanged = false;
            inputs = sig;
            diffsSeen = diffNow;
            plannedAt = pNow;
            sinceSearch = 0;
            // Only a walk started on changed inputs replaces the target outright.
            walk = new Walk(mc, changed);
        }

        if (walk != null) walk.step(mc);
    }

    /** Signature of everything that changes the answer: dimension, held item,
     *  inventory, assist settings and every shown schematic. */
    private static long inputs(Minecraft mc) {
        String dim = mc.level.dimension().identifier().toString();
        // FNV-1a: the 64-bit offset basis here, and mix multiplies by the 64-bit FNV prime. Order
        // matters, so the same values mixed in another order give another signature.
        long sig = 1469598103934665603L;
        sig = mix(sig, dim.hashCode());
        // The item's identity hash: the same item type gives the same value for the session,
        // whatever the stack size.
        sig = mix(sig, System.identityHashCode(
                mc.player.getInventory().getSelectedItem().getItem()));
        sig = mix(sig, Printer.inventorySignature(mc.player));
        BuildprintConfig cfg = ConfigManager.get();
        // The three flags take separate bits, so each combination mixes as a distinct value.
        sig = mix(sig, (angel() ? 1 : 0) | (cfg.assistLiquidPlacement ? 2 : 0)
                | (cfg.assistNoExtraBlocks ? 4 : 0));
        sig = mix(sig, cfg.assistAirBlocks.hashCode());
        for (var loaded : SchematicManager.all()) {
            // Hidden schematics and those for another dimension do not affect the signature.
            if (!shown(loaded, dim)) continue;
            sig = mix(sig, loaded.id());
            sig = mix(sig, view(loaded).hashCode());
        }
        return sig;
    }

    /** Signature of the shown schematics' diff generations. */
    private static long diffs(Minecraft mc) {
        String dim = mc.level.dimension().identifier().toString();
        long sig = 1469598103934665603L;
        for (var loaded : SchematicManager.all()) {
            if (shown(loaded, dim)) {
                sig = mix(sig, DiffCache.get(loaded).generation());
            }
        }
        return sig;
    }

    private static long mix(long sig, long v) {
        return (sig ^ v) * 1099511628211L;
    }

    private static boolean angel() {
        return ConfigManager.get().assistAngelPlacement
                && PolicyRules.allows(PolicyFeature.ANGEL_PLACEMENT);
    }

    private static boolean shown(LoadedSchematic loaded, String dim) {
        // A schematic with no dimension shows in every dimension.
        return loaded.isVisible()
                && (loaded.dimension() == null || loaded.dimension().equals(dim));
    }

    /** The pending-cell view of a schematic: its placement, slice and material
     *  focus. */
    private static PendingCells.View view(LoadedSchematic loaded) {
        PendingCells.View view = PendingCells.View.of(loaded.placement());
        if (loaded.sliceEnabled()) {
            int lo = loaded.sliceLevel();
            view = view.sliced(loaded.sliceAxis(), lo, lo + loaded.sliceThickness());
        }
        return view.focused(loaded.materialFocus());
    }

    /** One search over the open cells, first with the held item, then with
     *  everything carried. */
    private static final class Walk {

        private final boolean creative;
        private final boolean angel;
        private final Map<Item, ItemStack> hand = new HashMap<>();
        private final Map<Item, ItemStack> carried = new HashMap<>();
        private Map<Item, ItemStack> looking;
        private ItemStack dirt;
        private ItemStack netherrack;
        private OpenCells cells;
        private boolean lastPass;

        /** The first cell found that could only be placed without support. */
        private Hint floating;

        /** Whether the result replaces the current target outright. */
        private final boolean replaces;

        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        /** Separate from {@code cursor}, which the check is using while support
         *  is asked. */
        private final BlockPos.MutableBlockPos probe = new BlockPos.MutableBlockPos();

        Walk(Minecraft mc, boolean replaces) {
            this.replaces = replaces;
            LocalPlayer player = mc.player;
            creative = player.isCreative();
            angel = angel();
            Inventory inv = player.getInventory();
            /* Everything in the usable slots, plus bundle and carried contents. */
            for (int i = 0; i < 36; i++) {
                ItemStack s = inv.getItem(i);
                if (!s.isEmpty() && HotbarSlots.usable(inv, i)) {
                    carried.put(s.getItem(), s);
                }
            }
            if (PolicyRules.allows(PolicyFeature.CARRIED_ITEMS)) {
                BundlePull.addContents(inv, carried);
            }
            CarriedPull.addContents(inv, carried);
            int held = inv.getSelectedSlot();
            ItemStack heldStack = inv.getSelectedItem();
            if (!heldStack.isEmpty() && HotbarSlots.usable(inv, held)) {
                hand.put(heldStack.getItem(), heldStack);
            }

            /* Drop cached support when the rules it depends on changed. */
            BuildprintConfig cfg = ConfigManager.get();
            // Cached support depends only on the air-block list and liquid placement. A change to
            // either drops it from every source.
            long rules = mix(cfg.assistAirBlocks.hashCode(),
                    cfg.assistLiquidPlacement ? 1L : 0L);
            if (rules != supportRules) {
                supportRules = rules;
                sources.values().forEach(OpenCells.Source::forgetSupport);
            }

            /* The held item first, unless the hand is empty. */
            start(mc, hand.isEmpty() ? carried : hand);
        }

        private void start(Minecraft mc, Map<Item, ItemStack> items) {
            looking = items;
            // Creative never uses the dirt or netherrack substitutes.
            dirt = creative ? null : items.get(Items.DIRT);
            netherrack = creative ? null : items.get(Items.NETHERRACK);
            lastPass = items == carried;
            Vec3 look = mc.player.getLookAngle();
            cells = new OpenCells(mc.player.getX(), mc.player.getEyeY(),
                    mc.player.getZ(), look.x, look.y, look.z);
            String dim = mc.level.dimension().identifier().toString();
            Map<Integer, OpenCells.Source> kept = new HashMap<>();
            for (LoadedSchematic loaded : SchematicManager.all()) {
                if (!shown(loaded, dim)) continue;
                SchematicDiff diff = DiffCache.get(loaded);
                PendingCells.View view = view(loaded);
                OpenCells.Source source = sources.get(loaded.id());
                // A source is reused only while it still describes the same schematic, diff and
                // view, so its cached support survives restarts.
                if (source == null || !source.describes(loaded.schematic(), diff, view)) {
                    source = new OpenCells.Source(loaded.schematic(), diff, view);
                }
                kept.put(loaded.id(), source);
                /* Support is only asked once a floating cell was seen without
                 * angel placement. */
                if (!angel && floating != null) {
                    // Before any floating cell, cells are listed without a support test. The first
                    // floating cell restarts the pass, and from then on support is asked of the
                    // cells.
                    cells.add(source, wanted(loaded), support(mc), loaded);
                } else {
                    cells.add(source, wanted(loaded), loaded);
                }
            }
            sources = kept;
        }

        /** Whether a cell has something to be placed against: a solid
         *  neighbour, a liquid to click, or a configured air block. */
        private OpenCells.Support support(Minecraft mc) {
            List<String> airBlocks = ConfigManager.get().assistAirBlocks;
            return (x, y, z, ref) -> {
                // Writes to probe, because the check holds cursor while this runs.
                probe.set(x, y, z);
                return PlaceTargeter.hasSolidNeighbour(mc.level, probe)
                        || PlaceTargeter.liquidClick(mc.level, probe)
                        || airBlocks.contains(ref.id());
            };
        }

        /** Which blocks and cells this pass can supply, with dirt or netherrack
         *  standing in where the survival plan substitutes a base. */
        private OpenCells.Wanted wanted(LoadedSchematic loaded) {
            // Substitutes apply only when dirt or netherrack is carried and the survival plan
            // substitutes at least one base.
            boolean dirtOk = (dirt != null || netherrack != null)
                    && loaded.survivalPlan().substitutions() > 0;
            /* Answered once per state. */
            Map<BlockStateRef, Boolean> known = new HashMap<>();
            return new OpenCells.Wanted() {
                @Override
                public boolean block(BlockStateRef ref) {
                    return known.computeIfAbsent(ref, r -> dirtOk || carries(r));
                }

                @Override
                public boolean cell(BlockStateRef ref, int x, int y, int z) {
                    // When substitutes are possible, block accepts every state, and this narrows
                    // it per cell: the item is carried, or the plan accepts a base at this
                    // position.
                    return !dirtOk || carries(ref) || loaded.survivalPlan().acceptsBase(x, y, z);
                }
            };
        }

        private boolean carries(BlockStateRef ref) {
            List<Item> options = BoneMealSupport.placementItems(BlockStateResolver.resolve(ref));
            /* A block the hand holds is left to the hand pass. */
            if (lastPass && looking != hand && options.stream().anyMatch(hand::containsKey)) {
                return false;
            }

            /* Creative on the last pass can supply anything placeable. */
            return creative && lastPass ? !options.isEmpty() : stackFor(options) != null;
        }

        private ItemStack stackFor(List<Item> options) {
            for (Item item : options) {
                ItemStack stack = looking.get(item);
                if (stack != null) return stack;
            }
            return null;
        }

        /** Walks cells until the solve budget or the time budget runs out. */
        void step(Minecraft mc) {
            cells.allow(WORK_PER_STEP);
            long deadline = System.nanoTime() + NANOS_PER_TICK;
            int steps = 0;
            int solves = 0;
            // The loop ends on the solve budget, the clock, a hint, or a cell source that has run
            // out of work for now.
            while (solves < SOLVES_PER_TICK) {
                steps++;

                /* The clock is read only every {@link #CLOCK_EVERY} cells. */
                if (steps % CLOCK_EVERY == 0 && System.nanoTime() >= deadline) {
                    break;
                }
                OpenCells.Cell cell = cells.next();
                if (cell != null) {
                    boolean hadFloating = floating != null;
                    Check check = check(mc, cell);
                    // Every solver call counts, failed ones too. Cheap rejections do not.
                    if (check.solved) solves++;
                    if (check.hint != null) {
                        finish(mc, check.hint);
                        return;
                    }
                    // The first floating cell restarts the same pass, now with support asked.
                    if (!hadFloating && floating != null) {
                        start(mc, looking);
                        cells.allow(WORK_PER_STEP);
                    }
                    continue;
                }

                // No cell yet, but not exhausted: the work allowance ran out. The walk resumes
                // next tick.
                if (!cells.exhausted()) break;

                /* Both passes done: settle for the floating cell, if any. */
                if (looking == carried) {
                    finish(mc, floating);
                    return;
                }

                // Hand pass finished without a hint: the carried pass begins.
                start(mc, carried);
                cells.allow(WORK_PER_STEP);
            }

            // While the walk is unfinished, a floating cell is shown provisionally when there is
            // no target or the walk replaces it.
            if (floating != null && (target == null || replaces)) {
                target = floating;
            }
        }

        private void finish(Minecraft mc, Hint hint) {
            /* Unless replacing, the old target stays while the new one is not
             * close enough nearer for {@link HintRules#moves}, and a supported
             * old target does not give way to one that needs support. */
            Hint old = target;
            double oldSq = old == null ? 0 : eyeDistSq(mc, old.pos());
            double newSq = hint == null ? 0 : eyeDistSq(mc, hint.pos());
            // A supported old target never gives way to a new one that needs support, unless the
            // walk replaces. An old target no farther than the new one always stays.
            boolean stays = !replaces && old != null && hint != null
                    && !old.pos().equals(hint.pos())
                    && (!old.needsSupport() || hint.needsSupport())
                    && (oldSq <= newSq || !HintRules.moves(oldSq, newSq));
            if (!stays) target = hint;
            // Clearing walk makes settled true and lets the next tick start a new search.
            walk = null;
        }

        private static double eyeDistSq(Minecraft mc, BlockPos p) {
            double dx = mc.player.getX() - (p.getX() + 0.5);
            double dy = mc.player.getEyeY() - (p.getY() + 0.5);
            double dz = mc.player.getZ() - (p.getZ() + 0.5);
            return dx * dx + dy * dy + dz * dz;
        }

        /** A hint ends the walk; {@code solved} counts against the solve budget. */
        private record Check(Hint hint, boolean solved) {
            static final Check NO = new Check(null, false);
        }

        private Check check(Minecraft mc, OpenCells.Cell cell) {
            cursor.set(cell.worldX(), cell.worldY(), cell.worldZ());
            /* Never where the player stands. */
            if (mc.player.getBoundingBox().intersects(new AABB(cursor))) return Check.NO;
            /* Unknown cells are skipped unless their chunk is not loaded. */
            boolean unseen = !mc.level.getChunkSource()
                    .hasChunk(cell.worldX() >> 4, cell.worldZ() >> 4);
            // UNKNOWN cells in loaded chunks are skipped. Those in unloaded chunks go on and are
            // hinted without solving.
            if (cell.status() == CellStatus.UNKNOWN && !unseen) return Check.NO;
            /* A wrong block only counts if it can be placed into. */
            if (cell.status() == CellStatus.WRONG_BLOCK
                    && !DiffScanner.placeableInto(mc.level.getBlockState(cursor))) {
                return Check.NO;
            }
            PlaceTargeter.Target t = PlaceTargeter.buildableAt(mc, cursor);
            if (t == null) return Check.NO;
            List<Item> options = BoneMealSupport.placementItems(t.desired());
            if (options.isEmpty()) return Check.NO;
            /* The item itself, then the survival substitute, then creative's own. */
            ItemStack stack = stackFor(options);
            if (stack == null && t.acceptsBase()) {
                // Netherrack where the survival rules substitute netherrack, otherwise dirt.
                // Either may be null.
                stack = SurvivalRules.substituteFor(t.desired().getBlock()) == Blocks.NETHERRACK
                        ? netherrack : dirt;
            }
            if (stack == null && creative
                    && lastPass) {
                // Creative's last pass takes the first placement item, which the isEmpty check
                // above guarantees exists.
                stack = new ItemStack(options.getFirst());
            }
            if (stack == null) return Check.NO;
            /* The state the placement will actually produce. */
            BlockState builds = PlaceExecutor.buildsAs(mc.player, t);
            boolean supported = PlaceTargeter.isAirBlock(builds)
                    || PlaceTargeter.canBuild(mc.level, builds, cursor, angel);
            if (!supported) {
                /* Remember the first cell that only lacks support. */
                if (floating == null && !angel
                        && PlaceTargeter.canBuild(mc.level, builds, cursor, true)) {
                    floating = hint(builds, true);
                }
                return Check.NO;
            }
            double dx = mc.player.getX() - (cell.worldX() + 0.5);
            double dy = mc.player.getEyeY() - (cell.worldY() + 0.5);
            double dz = mc.player.getZ() - (cell.worldZ() + 0.5);

            // 64 is SOLVE_WITHIN squared: 8 blocks from the eye to the cell centre.
            if (unseen || dx * dx + dy * dy + dz * dz > 64.0) {
                /* Unloaded or beyond {@link #SOLVE_WITHIN}: hinted without solving. */
                return new Check(hint(builds, false), false);
            }

            // A failed solve uses budget but gives no hint, and the walk continues.
            return PlacementSolver.solve(mc, cursor, builds, stack) != null
                    ? new Check(hint(builds, false), true)
                    : new Check(null, true);
        }

        private Hint hint(BlockState builds, boolean needsSupport) {
            // Copied because cursor is reused for every cell.
            return new Hint(cursor.immutable(), builds.getBlock().getName(),
                    new ItemStack(builds.getBlock()), needsSupport);
        }
    }
}
