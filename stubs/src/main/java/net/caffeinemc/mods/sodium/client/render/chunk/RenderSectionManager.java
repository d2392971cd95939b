// Stand-in for the upstream Sodium render-section manager (the class the fork patches): holds the loaded sections,
// their update queues and build results; per frame it finds the visible sections, submits rebuilds to the builder,
// takes finished results for upload and serves translucent-sort requests. No meshes or GL buffers are made.
package net.caffeinemc.mods.sodium.client.render.chunk;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;
import it.unimi.dsi.fastutil.longs.Long2ReferenceOpenHashMap;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedDeque;
import net.caffeinemc.mods.sodium.client.gl.arena.GlBufferArena;
import net.caffeinemc.mods.sodium.client.gl.arena.PendingUpload;
import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.BuilderTaskOutput;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkBuilder;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobCollector;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJobResult;
import net.caffeinemc.mods.sodium.client.render.chunk.compile.tasks.ChunkBuilderMeshingTask;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.class_2338;
import net.minecraft.class_4076;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_9958;
import org.joml.Vector3d;
import org.joml.Vector3dc;

public class RenderSectionManager {
    private ChunkBuilder builder;
    private final class_638 level;
    private final int renderDistance;
    private Long2ReferenceMap<RenderSection> sectionByPosition = new Long2ReferenceOpenHashMap<>();
    private ConcurrentLinkedDeque<ChunkJobResult<? extends BuilderTaskOutput>> buildResults = new ConcurrentLinkedDeque<>();
    private Map<ChunkUpdateType, ArrayDeque<RenderSection>> taskLists = new EnumMap<>(ChunkUpdateType.class);
    private final GlBufferArena arena = new GlBufferArena();
    private final CommandList commandList;
    private final OcclusionCuller occlusionCuller;
    private SortedRenderLists renderLists = SortedRenderLists.empty();
    private Vector3dc cameraPosition = new Vector3d();
    private class_2338 cameraBlockPos;
    private int lastUpdatedFrame;
    /** Totals kept for the debug lines: results uploaded, sorts run, frames flipped. */
    private int uploadedTotal, sortsTotal, framesTotal;

    public RenderSectionManager(class_638 level, int renderDistance, CommandList commandList) {
        this.level = level;
        this.renderDistance = renderDistance;
        this.builder = new ChunkBuilder();
        this.commandList = commandList;
        this.occlusionCuller = new OcclusionCuller(this.sectionByPosition);
        for (ChunkUpdateType type : ChunkUpdateType.values()) this.taskLists.put(type, new ArrayDeque<>());
    }

    /** Per frame: records the camera, builds the list of visible sections and, when the camera moved, asks the nearest for a translucent sort. */
    public void update(class_4184 camera, Viewport viewport, class_9958 fogParameters, boolean spectator) {
        this.lastUpdatedFrame++;
        Viewport.CameraTransform t = viewport.getTransform();
        boolean moved = this.cameraPosition.distanceSquared(t.x, t.y, t.z) > 1.0;
        this.cameraPosition = new Vector3d(t.x, t.y, t.z);
        this.cameraBlockPos = class_2338.method_49637(t.x, t.y, t.z);
        this.createTerrainRenderList(camera, viewport, fogParameters, this.lastUpdatedFrame, spectator);
        if (moved) {
            List<RenderSection> visible = this.renderLists.sections();
            for (int i = 0; i < Math.min(8, visible.size()); i++) {
                RenderSection s = visible.get(i);
                this.scheduleSort(class_4076.method_18685(s.getChunkX(), s.getChunkY(), s.getChunkZ()), true);
            }
        }
    }

    /**
     * This stub finds visible sections with two tests: a horizontal distance check against the
     * search distance, and a half-space test in the viewport. It never walks the occlusion culler.
     * Sodium instead finds visible sections by a graph search from the camera's section, which
     * also skips sections hidden behind others.
     */
    private void createTerrainRenderList(class_4184 camera, Viewport viewport, class_9958 fogParameters, int frame, boolean spectator) {
        float searchDistance = this.getSearchDistance(fogParameters);
        List<RenderSection> visible = new ArrayList<>();
        for (RenderSection section : this.sectionByPosition.values()) {
            double dx = section.getCenterX() - this.cameraPosition.x();
            double dz = section.getCenterZ() - this.cameraPosition.z();
            if (dx * dx + dz * dz > searchDistance * searchDistance) continue;
            if (!viewport.isBoxVisible(section.getCenterX(), section.getCenterY(), section.getCenterZ(), 8.0f)) continue;
            section.setLastVisibleFrame(frame);
            visible.add(section);
        }
        visible.sort(Comparator.comparingDouble(s -> s.getSquaredDistance(this.cameraBlockPos)));
        this.renderLists = new SortedRenderLists(visible);
    }

    private float getSearchDistance(class_9958 fogParameters) {
        float fogEnd = fogParameters == null ? Float.MAX_VALUE : fogParameters.comp_3012();
        return Math.min(fogEnd, this.renderDistance * 16.0f);
    }

    /** Submits pending section updates to the builder and runs them (the real builder runs them on worker threads). */
    public void updateChunks(boolean updateImmediately) {
        ChunkJobCollector important = new ChunkJobCollector(Integer.MAX_VALUE, this.buildResults::add);
        ChunkJobCollector semiImportant = new ChunkJobCollector(50, this.buildResults::add);
        ChunkJobCollector deferred = new ChunkJobCollector(updateImmediately ? Integer.MAX_VALUE : 50, this.buildResults::add);
        this.submitSectionTasks(important, semiImportant, deferred);
        this.builder.runQueued();
    }

    private void submitSectionTasks(ChunkJobCollector importantCollector, ChunkJobCollector semiImportantCollector, ChunkJobCollector deferredCollector) {
        for (ChunkUpdateType type : ChunkUpdateType.values()) {
            ChunkJobCollector collector = type.isImportant() ? importantCollector : type == ChunkUpdateType.INITIAL_BUILD ? semiImportantCollector : deferredCollector;
            ArrayDeque<RenderSection> queue = this.taskLists.get(type);
            while (!queue.isEmpty() && collector.hasBudgetFor(type.getTaskEffort(), type.isImportant())) {
                RenderSection section = queue.poll();
                if (section.isDisposed()) continue;
                section.setPendingUpdate(null);
                ChunkBuilderMeshingTask task = this.createRebuildTask(section, this.lastUpdatedFrame);
                var job = this.builder.scheduleTask(task, type.isImportant(), collector::onJobFinished);
                collector.addSubmittedJob(job);
                section.setTaskCancellationToken(job);
            }
        }
    }

    public ChunkBuilderMeshingTask createRebuildTask(RenderSection render, int frame) {
        return new ChunkBuilderMeshingTask(render, frame);
    }

    /** Sorts the translucent geometry of a section (here: counts the sort). */
    public void scheduleSort(long sectionPos, boolean isDirectTrigger) {
        RenderSection section = this.sectionByPosition.get(sectionPos);
        if (section != null && !section.isDisposed()) this.sortsTotal++;
    }

    /** Takes the finished build results and uploads their geometry (an empty section's is all zero). */
    public void uploadChunks() {
        ArrayList<BuilderTaskOutput> results = this.collectChunkBuildResults();
        for (BuilderTaskOutput output : results) {
            output.render.markModified();
            // Every result here uploads the same fresh 2048-byte buffer, whatever the section
            // holds. Sodium uploads the vertex data that the build produced for that section.
            java.nio.ByteBuffer data = java.nio.ByteBuffer.allocateDirect(2048);
            this.arena.tryUpload(this.commandList, new PendingUpload(data));
        }
        this.uploadedTotal += results.size();
    }

    protected ArrayList<BuilderTaskOutput> collectChunkBuildResults() {
        ArrayList<BuilderTaskOutput> results = new ArrayList<>();
        ChunkJobResult<? extends BuilderTaskOutput> result;
        while ((result = this.buildResults.poll()) != null) {
            BuilderTaskOutput output = result.unwrap();
            if (output != null) results.add(output);
        }
        return results;
    }

    /** End of frame. */
    public void cleanupAndFlip() {
        this.framesTotal++;
    }

    /** A chunk column was loaded: its sections are added and queued for their first build. */
    public void onChunkAdded(int x, int z) {
        for (int y = this.level.method_32891(); y <= this.level.method_31597(); y++) {
            RenderSection section = new RenderSection(x, y, z);
            this.sectionByPosition.put(class_4076.method_18685(x, y, z), section);
            this.scheduleUpdate(section, ChunkUpdateType.INITIAL_BUILD);
        }
    }

    public void onChunkRemoved(int x, int z) {
        for (int y = this.level.method_32891(); y <= this.level.method_31597(); y++) {
            RenderSection section = this.sectionByPosition.remove(class_4076.method_18685(x, y, z));
            if (section != null) section.delete();
        }
    }

    /**
     * A block in the section changed: it is queued for a rebuild, an important one (first) when asked or when the
     * section's centre lies within 16 blocks of the camera, so changes near the player show at once.
     */
    public void scheduleRebuild(int x, int y, int z, boolean important) {
        RenderSection section = this.sectionByPosition.get(class_4076.method_18685(x, y, z));
        boolean near = this.cameraBlockPos != null && section != null && section.getSquaredDistance(this.cameraBlockPos) < 256.0f;
        if (section != null) this.scheduleUpdate(section, important || near ? ChunkUpdateType.IMPORTANT_REBUILD : ChunkUpdateType.REBUILD);
    }

    private void scheduleUpdate(RenderSection section, ChunkUpdateType type) {
        if (section.getPendingUpdate() == type) return;
        section.setPendingUpdate(type);
        this.taskLists.get(type).add(section);
    }

    /**
     * This stub drops only the sections and the waiting results. Sodium's destroy also shuts down
     * its chunk builder.
     */
    public void destroy() {
        for (RenderSection section : this.sectionByPosition.values()) section.delete();
        this.sectionByPosition.clear();
        this.buildResults.clear();
    }

    public SortedRenderLists getRenderLists() {
        return this.renderLists;
    }

    public List<String> getDebugStrings() {
        int queued = 0;
        for (ArrayDeque<RenderSection> q : this.taskLists.values()) queued += q.size();
        return List.of("Sections: " + this.sectionByPosition.size() + " loaded, " + this.renderLists.sections().size() + " visible, "
            + queued + " queued, " + this.buildResults.size() + " results waiting",
            "Uploaded: " + this.uploadedTotal + " (" + this.arena.getUsedBytes() + " bytes), sorts: " + this.sortsTotal + ", frames: " + this.framesTotal);
    }
}
