// Stand-in for the upstream Sodium pending upload: the vertex data waiting to go into a buffer arena.
package net.caffeinemc.mods.sodium.client.gl.arena;

import java.nio.ByteBuffer;

public class PendingUpload {
    private final Data data;

    public PendingUpload(ByteBuffer buffer) {
        this.data = new Data(buffer);
    }

    public Data getDataBuffer() {
        return this.data;
    }

    /** The upload's native data. */
    public static final class Data {
        private final ByteBuffer buffer;

        Data(ByteBuffer buffer) {
            this.buffer = buffer;
        }

        public ByteBuffer getDirectBuffer() {
            return this.buffer;
        }
    }
}
