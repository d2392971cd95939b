package net.caffeinemc.mods.sodium.client.render.chunk.data;

import net.caffeinemc.mods.sodium.client.smoothgl.upload.UploadSlice;

/**
 * Holds the upload slice and the vertex counts of a built section mesh.
 */
public class BuiltSectionMeshParts {
    private final int[] vertexCounts;
    private final UploadSlice uploadSlice;

    /**
     * The array is stored as passed, and getVertexCounts hands out that same array, so changes
     * through either reference are shared.
     */
    public BuiltSectionMeshParts(UploadSlice uploadSlice, int [] vertexCounts) {
        this.vertexCounts = vertexCounts;
        this.uploadSlice = uploadSlice;
    }

    public UploadSlice getUploadSlice() {
        return uploadSlice;
    }

    public int[] getVertexCounts() {
        return this.vertexCounts;
    }
}
