// Stand-in for a texture atlas (TextureAtlas) under intermediary names: each tick its animated sprites step on a frame (no texture is uploaded).
package net.minecraft;

public class class_1059 extends class_1044 {
    /** The animation frames stepped so far. */
    public int frames;

    /** Its animated sprites: the game's water (32 frames of two ticks each, one a row). */
    private final java.util.List<class_7764> sprites = java.util.List.of(new class_7764(
        java.util.stream.IntStream.range(0, 32).mapToObj(i -> new class_7764.class_5791(i, 2)).toList(), 1));

    /** Steps the atlas's animated sprites on a frame. */
    public void method_4612() {
        frames++;
        for (class_7764 sprite : sprites) sprite.tickAndUpload(0, 0);
    }
}
