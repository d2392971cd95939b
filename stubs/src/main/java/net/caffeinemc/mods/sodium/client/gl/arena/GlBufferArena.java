// Stand-in for the upstream Sodium GL buffer arena: counts the bytes uploaded into it (no GL buffer is made).
package net.caffeinemc.mods.sodium.client.gl.arena;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;

public class GlBufferArena {
    private long usedBytes;

    public boolean tryUpload(CommandList commandList, PendingUpload upload) {
        this.usedBytes += upload.getDataBuffer().getDirectBuffer().remaining();
        return true;
    }

    public Object getBufferObject() {
        return null;
    }

    public long getUsedBytes() {
        return this.usedBytes;
    }
}
