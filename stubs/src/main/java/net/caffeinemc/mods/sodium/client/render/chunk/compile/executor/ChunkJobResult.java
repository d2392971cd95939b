// Stand-in for the upstream Sodium job result: the output of a finished job, or null when it produced none.
package net.caffeinemc.mods.sodium.client.render.chunk.compile.executor;

public class ChunkJobResult<T> {
    private final T output;

    private ChunkJobResult(T output) {
        this.output = output;
    }

    public static <T> ChunkJobResult<T> successfully(T output) {
        return new ChunkJobResult<>(output);
    }

    public T unwrap() {
        return this.output;
    }
}
