// Stand-in for the upstream Sodium render section: a 16x16x16 section with its position, visibility and mesh-cache state.
package net.caffeinemc.mods.sodium.client.render.chunk;

import net.caffeinemc.mods.sodium.client.render.chunk.compile.executor.ChunkJob;
import net.minecraft.class_2338;
import net.minecraft.class_2586;
import net.minecraft.class_4076;

public class RenderSection {
    private final int chunkX, chunkY, chunkZ;
    private boolean disposed;
    private ChunkUpdateType pendingUpdate;
    private ChunkJob taskCancellationToken;
    private int lastVisibleFrame = -1;
    private int visibleFrameCount;
    private long modifiedAtNs = System.nanoTime();
    private boolean meshCacheStable;
    private boolean meshCacheExpired;
    private class_2586[] globalBlockEntities = new class_2586[0];
    private class_2586[] culledBlockEntities = new class_2586[0];

    public RenderSection(int chunkX, int chunkY, int chunkZ) {
        this.chunkX = chunkX;
        this.chunkY = chunkY;
        this.chunkZ = chunkZ;
    }

    public int getChunkX() { return this.chunkX; }
    public int getChunkY() { return this.chunkY; }
    public int getChunkZ() { return this.chunkZ; }
    public int getOriginX() { return this.chunkX << 4; }
    public int getOriginY() { return this.chunkY << 4; }
    public int getOriginZ() { return this.chunkZ << 4; }
    public int getCenterX() { return getOriginX() + 8; }
    public int getCenterY() { return getOriginY() + 8; }
    public int getCenterZ() { return getOriginZ() + 8; }

    public class_4076 getPosition() {
        return class_4076.method_18676(this.chunkX, this.chunkY, this.chunkZ);
    }

    /** Squared distance from the block position to the centre of this section. */
    public float getSquaredDistance(class_2338 pos) {
        float dx = pos.method_10263() - getCenterX();
        float dy = pos.method_10264() - getCenterY();
        float dz = pos.method_10260() - getCenterZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public boolean isDisposed() { return this.disposed; }
    /**
     * Only sets the disposed flag here, whereas upstream Sodium's delete also cancels any pending
     * build job and clears the section's render state.
     */
    public void delete() { this.disposed = true; }

    public ChunkUpdateType getPendingUpdate() { return this.pendingUpdate; }
    public void setPendingUpdate(ChunkUpdateType type) { this.pendingUpdate = type; }

    public ChunkJob getTaskCancellationToken() { return this.taskCancellationToken; }
    public void setTaskCancellationToken(ChunkJob token) { this.taskCancellationToken = token; }

    public int getLastVisibleFrame() { return this.lastVisibleFrame; }
    public int getVisibleFrameCount() { return this.visibleFrameCount; }

    /** Marks the section as seen in the given frame. */
    public void setLastVisibleFrame(int frame) {
        if (frame != this.lastVisibleFrame) this.visibleFrameCount++;
        this.lastVisibleFrame = frame;
    }

    public long getTimeSinceModifiedNs() { return System.nanoTime() - this.modifiedAtNs; }
    public void markModified() { this.modifiedAtNs = System.nanoTime(); }

    public boolean isMeshCacheStable() { return this.meshCacheStable; }
    public boolean isMeshCacheExpired() { return this.meshCacheExpired; }
    public void setMeshCacheState(boolean stable, boolean expired) {
        this.meshCacheStable = stable;
        this.meshCacheExpired = expired;
    }

    public class_2586[] getGlobalBlockEntities() { return this.globalBlockEntities; }
    public class_2586[] getCulledBlockEntities() { return this.culledBlockEntities; }
    public void setBlockEntities(class_2586[] global, class_2586[] culled) {
        this.globalBlockEntities = global;
        this.culledBlockEntities = culled;
    }
}
