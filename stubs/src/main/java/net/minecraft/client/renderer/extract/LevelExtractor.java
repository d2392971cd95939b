// Stand-in for the game's level extractor (26.2+), which copies what a frame draws out of the world.
package net.minecraft.client.renderer.extract;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.world.entity.Entity;

public class LevelExtractor {
    /** Copies the visible entities' render states into the frame's state; the stand-in world draws none. */
    public void extractVisibleEntities(Camera camera, Frustum frustum, DeltaTracker deltaTracker, LevelRenderState state) {}

    protected EntityRenderState extractEntity(Entity entity, float partialTick) { return new EntityRenderState(); }
}
