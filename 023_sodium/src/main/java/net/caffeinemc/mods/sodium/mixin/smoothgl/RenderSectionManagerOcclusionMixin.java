/*
 * Replaces Sodium's visibility search in createTerrainRenderList with an incremental occlusion
 * culler that runs over a section graph built when the manager is constructed. Each frame the
 * culler returns section position keys. These are resolved through sectionByPosition, stamped with
 * the frame number and wrapped in fresh sorted render lists, and the original method is cancelled.
 * Chunk add and remove hooks bump the graph version so the culler sees topology changes, and
 * destroy invalidates the culler. The search distance comes from the manager's private
 * getSearchDistance, called by reflection.
 */
package net.caffeinemc.mods.sodium.mixin.smoothgl;

import it.unimi.dsi.fastutil.longs.Long2ReferenceMap;

import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.caffeinemc.mods.sodium.client.render.chunk.ChunkUpdateType;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSection;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.chunk.lists.SortedRenderLists;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.OcclusionCuller;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.smoothgl.IncrementalOcclusionCuller;
import net.caffeinemc.mods.sodium.client.render.chunk.occlusion.smoothgl.SectionGraph;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.class_4184;
import net.minecraft.class_9958;

import org.jetbrains.annotations.NotNull;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Attaches SmoothGL's section graph and incremental occlusion culler to
 * Sodium's render section manager, keeping the graph version in step with
 * chunk additions and removals and invalidating the culler on destroy.
 */
@Mixin(value = RenderSectionManager.class, priority = 900)
public abstract class RenderSectionManagerOcclusionMixin {

    /**
     * Both stay null until the constructor's return hook runs, which is why the add, remove and
     * destroy hooks check for null.
     */
    @Unique private SectionGraph smoothgl$graph;
    @Unique private IncrementalOcclusionCuller smoothgl$culler;

    @Shadow @Final private OcclusionCuller occlusionCuller;

    @Shadow @NotNull private SortedRenderLists renderLists;

    @Shadow @NotNull private Map<ChunkUpdateType, ArrayDeque<RenderSection>> taskLists;

    @Shadow private Long2ReferenceMap<RenderSection> sectionByPosition;

    @Inject(method = "<init>(Lnet/minecraft/class_638;ILnet/caffeinemc/mods/sodium/client/gl/device/CommandList;)V",
            at = @At("RETURN"))
    private void smoothgl$initCuller(CallbackInfo ci) {
        // The culler is built over the graph, so the graph has to be created first.
        this.smoothgl$graph = new SectionGraph((RenderSectionManager) (Object) this);
        this.smoothgl$culler = new IncrementalOcclusionCuller(this.smoothgl$graph);
    }

    /**
     * Hook at the head of {@code createTerrainRenderList}: the render lists are the sections the
     * incremental culler finds visible, and the original visibility search is skipped.
     */
    @Inject(
            method = "createTerrainRenderList",
            at = @At("HEAD"),
            cancellable = true,
            remap = false
    )
    private void smoothgl$useIncremental(class_4184 camera, Viewport viewport,
                                          class_9958 fogParameters, int frame,
                                          boolean spectator, CallbackInfo ci) {
        List<RenderSection> visible = new ArrayList<>();
        // The search distance in blocks is divided by 16 to give a radius in sections; the
        // 384-block fallback gives 24.
        for (long key : this.smoothgl$culler.computeVisible(viewport, (int) (this.smoothgl$getSearchDistance(fogParameters) / 16),
                camera.method_19330(), camera.method_19329())) {
            // Each key the culler yields must map to a section here, because the result is used
            // without a null check.
            RenderSection section = this.sectionByPosition.get(key);
            // PriorityScorer treats a section as visible only when this frame number equals the
            // current frame, so this stamp drives its visibility feature.
            section.setLastVisibleFrame(frame);
            visible.add(section);
        }
        // The whole field is replaced every frame with a list built only from this frame's visible
        // sections.
        this.renderLists = new SortedRenderLists(visible);
        // Cancelling skips Sodium's own search, so the render lists hold exactly what the culler
        // returned.
        ci.cancel();
    }

    @Unique
    private float smoothgl$getSearchDistance(class_9958 fogParameters) {
        // Calls Sodium's private getSearchDistance reflectively, falling back to 384 blocks
        RenderSectionManager self = (RenderSectionManager) (Object) this;
        try {
            // The method is looked up on every call. Any exception, including a missing method, an
            // access failure or a null result that cannot unbox, yields 384 blocks.
            Method m = RenderSectionManager.class.getDeclaredMethod("getSearchDistance", class_9958.class);
            m.setAccessible(true);
            return (Float) m.invoke(self, fogParameters);
        } catch (Exception e) {
            return 384.0f;
        }
    }

    /**
     * Bump version whenever a section is added or removed so the
     * culler knows the graph changed.
     */
    @Inject(method = "onChunkAdded(II)V", at = @At("RETURN"))
    private void smoothgl$bumpOnAdd(int x, int z, CallbackInfo ci) {
        // Bumping the version marks the graph as changed so the culler does not reuse results
        // computed for the old set of sections.
        if (smoothgl$graph != null) {
            smoothgl$graph.bumpVersion();
        }
    }

    @Inject(method = "onChunkRemoved(II)V", at = @At("RETURN"))
    private void smoothgl$bumpOnRemove(int x, int z, CallbackInfo ci) {
        // Removal bumps the version in the same way as addition.
        if (smoothgl$graph != null) {
            smoothgl$graph.bumpVersion();
        }
    }

    @Inject(method = "destroy()V", at = @At("HEAD"))
    private void smoothgl$onDestroy(CallbackInfo ci) {
        // Runs at HEAD, so the culler drops its state before the rest of destroy executes.
        if (smoothgl$culler != null) {
            smoothgl$culler.invalidate();
        }
    }
}
