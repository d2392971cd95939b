/*
 * Callbacks for a section's rebuild with its hash, for its visibility changes, and for the end of
 * each frame.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.hooks;

public interface RenderSectionHooks {
    
    void onChunkRebuild(long sectionId, long hash);
    
    void onVisibilityChanged(long sectionId, boolean visible);
    
    void onFrameEnd(long frameNumber);
}
