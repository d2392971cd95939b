// Stand-in for the game's random source.
package net.minecraft.util;

import java.util.Random;

public interface RandomSource {
    int nextInt(int bound);

    float nextFloat();

    double nextDouble();

    /**
     * Ignored by default here, while the game's interface leaves setSeed abstract.
     */
    default void setSeed(long seed) {}

    static RandomSource create() { return create(System.nanoTime()); }

    static RandomSource create(long seed) {
        Random r = new Random(seed);
        return new RandomSource() {
            @Override
            public int nextInt(int bound) { return r.nextInt(bound); }

            @Override
            public float nextFloat() { return r.nextFloat(); }

            @Override
            public double nextDouble() { return r.nextDouble(); }

            @Override
            public void setSeed(long seed) { r.setSeed(seed); }
        };
    }
}
