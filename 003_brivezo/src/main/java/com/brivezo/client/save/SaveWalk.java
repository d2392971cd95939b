package com.brivezo.client.save;

import com.brivezo.client.BuildprintClient;
import com.brivezo.client.contents.ContainerSightings;
import com.brivezo.client.integration.ChartedBridge;
import com.brivezo.client.policy.PolicyFeature;
import com.brivezo.client.policy.PolicyRules;
import com.brivezo.schematic.SchematicLibrary;
import com.brivezo.schematic.SchematicLoader;
import com.brivezo.schematic.capture.CaptureRegion;
import com.brivezo.schematic.capture.SaveOptions;
import com.brivezo.schematic.capture.SelectionCapture;
import com.brivezo.schematic.capture.WorldCaptureService;
import com.brivezo.schematic.selection.RegionSelection;
import com.brivezo.schematic.selection.SelectionSet;
import com.telrario.common.feedback.Line;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * A save that could not capture every chunk: the player walks near the missing
 * chunks, and as they load their blocks and entities are captured. When nothing
 * is left the save is written; it can also be saved early with its gaps, or
 * stopped.
 */
public final class SaveWalk {

    /**
     * Time per tick allowed for capturing newly loaded chunks.
     */
    private static final long BUDGET_NANOS = 3_000_000;

    /**
     * How often, in ticks, the walk rebuilds its queue, looks for entities in
     * the missing chunks and refreshes its overlay.
     */
    private static final int LOOK_EVERY = 5;

    /**
     * Edges within this many chunks of the player are drawn.
     */
    private static final int EDGE_RADIUS = 16;

    /**
     * Period, in ticks, of the map update window.
     */
    private static final int MAP_EVERY = 20;

    /**
     * Ticks a missing chunk has to stay loaded and within reach before its
     * entities count as seen.
     */
    private static final int ENTITIES_SETTLE = 20;

    /**
     * Only one walk exists at a time; start() replaces it and stop() or write() clears it.
     */
    private static SaveWalk active;

    private final ClientLevel level;
    private final SelectionSet selection;
    private final SelectionCapture.Result result;
    private final MissingChunks missing;
    private final String name;
    private final Path target;
    private final String description;
    private final Consumer<Optional<Path>> done;

    private final Set<Long> noBlocks;
    private final Map<Long, Integer> inReach = new HashMap<>();
    private final WorldCaptureService.SeenContents seen = new ContainerSightings.Filler();
    /**
     * The capture's container counts, plus whatever the walk adds before it
     * writes.
     */
    private int unseenContainers;
    private int sortedContainers;
    private final SaveOptions options;

    private List<Long> queue = new ArrayList<>();
    private int ticks;
    private List<int[]> edges = List.of();
    private Long nearest;
    private int mapped = -1;

    private SaveWalk(ClientLevel level, SelectionSet selection,
                     SelectionCapture.Result result, int totalChunks, Path target, String description,
                     Consumer<Optional<Path>> done, int unseenContainers, int sortedContainers,
                     Set<Long> entitiesUnseen, SaveOptions options) {
        this.level = level;
        this.selection = selection;
        this.result = result;
        // Chunks wait for both blocks and entities, while noBlocks tracks blocks alone. noBlocks
        // is always a subset of missing, because a chunk leaves missing only once its blocks are
        // in.
        Set<Long> toSee = new HashSet<>(result.absent());
        toSee.addAll(entitiesUnseen);
        this.missing = new MissingChunks(toSee, totalChunks);
        this.noBlocks = new HashSet<>(result.absent());
        this.target = target;
        this.description = description;
        this.done = done;
        this.unseenContainers = unseenContainers;
        this.sortedContainers = sortedContainers;
        this.options = options;
        this.name = SchematicLibrary.displayName(target.getFileName().toString());
    }

    /**
     * The walk in progress, if any.
     */
    public static SaveWalk current() {
        return active;
    }

    /**
     * Starts a walk for a capture that came back with missing chunks, replacing
     * any walk in progress, and tells the player with buttons to show the map,
     * save now or stop.
     */
    public static void start(Minecraft mc, SelectionSet selection,
                             SchematicLoader.Capture capture, int totalChunks, Path target, String description,
                             SaveOptions options, Consumer<Optional<Path>> done) {
        // The replaced walk's done callback receives an empty result.
        if (active != null) {
            active.stop("buildprint.save_walk.replaced");
        }
        active = new SaveWalk(mc.level, selection, capture.result(), totalChunks, target, description, done,
                capture.unseenContainers(), capture.sortedContainers(), capture.entitiesUnseen(), options);
        // Sets the edges and nearest chunk, and does the first map send (mapped is -1 and tick 0
        // is in the window) before the player is told.
        active.refresh(mc);
        // The map button is only offered when a map integration is present.
        Line line = BuildprintClient.VOICE.warn("buildprint.save_walk.refused", active.name, active.missing.left());
        if (ChartedBridge.hasMap()) {
            line.button("buildprint.save_walk.map", "buildprint.save_walk.map.tip", () -> {
                // Buttons read the static field when clicked. After the walk ends they do nothing,
                // and after a replacement they act on the newer walk.
                if (active != null) {
                    active.showOnMap();
                }
            });
        }
        line.button("buildprint.save_walk.save_now", "buildprint.save_walk.save_now.tip", () -> {
            if (active != null) {
                active.saveNow();
            }
        })
                .danger("buildprint.save_walk.stop", "buildprint.save_walk.stop.tip", () -> {
                    if (active != null) {
                        active.stop("buildprint.save_walk.stopped");
                    }
                })
                .send();
    }

    /**
     * Whether this walk is for the same boxes as the given selection.
     */
    public boolean covers(SelectionSet set) {
        return selection.sameBoxes(set);
    }

    /**
     * Advances the walk in progress; stops it if the player changed level.
     */
    public static void tick(Minecraft mc) {
        if (active == null) {
            return;
        }
        if (mc.level != active.level) {
            // The walk belongs to the level it was started in.
            active.stop("buildprint.save_walk.left_world");
            return;
        }
        active.collect();
    }

    /**
     * The walk never carries across a disconnect.
     */
    public static void onLeave() {
        if (active != null) {
            active.stop(null);
        }
    }

    private void collect() {
        // Rebuilds when the count before incrementing is 0, 5, 10 and so on. The refresh below
        // tests the incremented count, so it runs one tick before each rebuild.
        if (ticks++ % LOOK_EVERY == 0) {
            // The queue holds only chunks that still lack blocks and are loaded now. It carries
            // across ticks until the next rebuild.
            queue = new ArrayList<>(noBlocks);
            queue.removeIf(key -> !level.getChunkSource().hasChunk(MissingChunks.x(key), MissingChunks.z(key)));
            lookForEntities();
        }
        long start = System.nanoTime();
        // Stops after 3 ms and leaves the rest of the queue for later ticks. The check runs before
        // each chunk, so a single chunk can overrun the budget.
        while (!queue.isEmpty() && System.nanoTime() - start < BUDGET_NANOS) {
            long key = queue.removeLast();
            int chunkX = MissingChunks.x(key);
            int chunkZ = MissingChunks.z(key);
            if (!level.getChunkSource().hasChunk(chunkX, chunkZ)) {
                continue; // unloaded since the queue was built
            }
            // Regions are paired by position, so selection.regions(), result.regions() and
            // result.taken() must share one order.
            int i = 0;
            for (RegionSelection region : selection.regions()) {
                WorldCaptureService.captureChunk(level, region, result.regions().get(i).box(), chunkX, chunkZ,
                        level.registryAccess(), seen, null, result.taken().get(i), options);
                i++;
            }
            // Only the blocks are done here; the chunk stays missing until its entities settle.
            noBlocks.remove(key);
        }
        if (missing.done()) {
            finish();
        } else if (ticks % LOOK_EVERY == 0) {
            refresh(Minecraft.getInstance());
        }
    }

    /**
     * Captures entities in every loaded missing chunk within reach, and marks a
     * chunk seen once it has stayed in reach for {@link #ENTITIES_SETTLE} ticks
     * and its blocks are in. Chunks out of reach start their wait over.
     */
    private void lookForEntities() {
        Minecraft mc = Minecraft.getInstance();
        BlockPos at = mc.player.blockPosition();
        int reach = EntityReach.blocks(mc.options.getEffectiveRenderDistance());
        // Iterates a copy because missing.seen() removes keys inside the loop.
        for (long key : missing.snapshot()) {
            int chunkX = MissingChunks.x(key);
            int chunkZ = MissingChunks.z(key);
            if (!level.getChunkSource().hasChunk(chunkX, chunkZ)
                    || !EntityReach.covers(at.getX(), at.getZ(), chunkX, chunkZ, reach)) {
                // Dropping the entry restarts the wait the next time the chunk comes into reach.
                inReach.remove(key);
                continue;
            }
            // Records the first look in reach. Looks happen every 5 ticks, so a chunk first in
            // reach at tick 1 is marked seen at tick 21, if its blocks are in.
            int since = inReach.computeIfAbsent(key, k -> ticks);
            int i = 0;
            // Entities are captured on every look while the chunk is in reach, not only when it
            // settles.
            for (RegionSelection region : selection.regions()) {
                WorldCaptureService.captureEntitiesIn(level, region, result.regions().get(i).box(),
                        chunkX, chunkZ, level.registryAccess(), result.taken().get(i), options);
                i++;
            }
            // A chunk still lacking blocks keeps waiting even after settling.
            if (ticks - since >= ENTITIES_SETTLE && !noBlocks.contains(key)) {
                missing.seen(key);
                inReach.remove(key);
            }
        }
    }

    /**
     * Recomputes the edges around the player and the nearest missing chunk,
     * and sends the missing set to the map when its size changed and the tick
     * falls in the map window.
     */
    private void refresh(Minecraft mc) {
        BlockPos feet = mc.player.blockPosition();
        int cx = feet.getX() >> 4;
        int cz = feet.getZ() >> 4;
        edges = missing.edges(cx, cz, EDGE_RADIUS);
        List<Long> first = missing.nearest(cx, cz, 1);
        nearest = first.isEmpty() ? null : first.getFirst();
        // Refresh runs every 5 ticks, so exactly one refresh per 20-tick period falls in the
        // window. That limits map sends to at most one per period, and only when the count
        // changed.
        if (missing.left() != mapped && ticks % MAP_EVERY < LOOK_EVERY) {
            mapped = missing.left();
            ChartedBridge.missing(level.dimension().identifier().toString(), missing.snapshot(),
                    Component.translatable("buildprint.save_walk.map_label", name).getString());
        }
    }

    /**
     * Opens the map on the centre of the nearest missing chunk.
     */
    private void showOnMap() {
        if (nearest == null) {
            return;
        }
        // Adds 8 to reach the centre of the chunk, so chunk 3 opens at block 56.
        ChartedBridge.openAt(level.dimension().identifier().toString(),
                (MissingChunks.x(nearest) << 4) + 8, (MissingChunks.z(nearest) << 4) + 8);
    }

    /**
     * Every chunk seen: write the save unless policy forbids it.
     */
    private void finish() {
        // If policy refuses, the walk ends silently and done receives an empty result.
        if (PolicyRules.refuse(PolicyFeature.CREATE_SCHEMATICS)) {
            stop(null);
            return;
        }
        write(0);
    }

    /**
     * Writes what has been captured so far, with the chunks still lacking their
     * blocks as gaps. False if policy refuses creating schematics.
     */
    public boolean saveNow() {
        if (PolicyRules.refuse(PolicyFeature.CREATE_SCHEMATICS)) {
            return false;
        }
        // Every chunk still lacking blocks is written as a gap.
        write(noBlocks.size());
        return true;
    }

    /**
     * Ends the walk and writes the save: adds the walk's container sightings
     * to the counts, warns about unseen containers and about chunks whose
     * entities were not seen, then reassembles and writes. {@code gaps} counts
     * the chunks still without their blocks.
     */
    private void write(int gaps) {
        // Cleared first, so later ticks and old buttons no longer reach this walk.
        active = null;
        ChartedBridge.clear();
        // seen is always a Filler, so the walk's sightings are always added.
        if (seen instanceof ContainerSightings.Filler filler) {
            unseenContainers += filler.unseen();
            sortedContainers += filler.fromSorted();
        }
        Minecraft mc = Minecraft.getInstance();
        SchematicLoader.warnContainers(unseenContainers, sortedContainers);
        // Because noBlocks is a subset of missing, this counts chunks whose blocks are in but
        // whose entities are not. It is 0 from finish().
        int noEntities = missing.left() - gaps;
        if (noEntities > 0) {
            BuildprintClient.VOICE.warn("buildprint.capture.far_entities", noEntities).send();
        }
        SchematicLoader.writeCollected(mc, SelectionCapture.reassemble(selection, result, gaps),
                target, description, done);
    }

    /**
     * Ends the walk without saving. {@code say} is the message to show, or
     * null for none.
     */
    private void stop(String say) {
        active = null;
        ChartedBridge.clear();
        if (say != null) {
            BuildprintClient.VOICE.info(say, name).send();
        }
        done.accept(Optional.empty());
    }

    public String name() {
        return name;
    }

    /**
     * Chunks still missing their blocks or their entities.
     */
    public int left() {
        return missing.left();
    }

    public int total() {
        return missing.total();
    }

    /**
     * Null when nothing is missing.
     */
    public Long nearest() {
        return nearest;
    }

    public List<int[]> edges() {
        return edges;
    }

    public List<Long> chunks() {
        return missing.snapshot();
    }

    /**
     * Ends the walk silently without saving.
     */
    public void drop() {
        stop(null);
    }
}
