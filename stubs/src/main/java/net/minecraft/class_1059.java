// Stand-in for a texture atlas (TextureAtlas) under intermediary names: each tick its animated sprites step on a frame (no texture is uploaded).
package net.minecraft;

public class class_1059 extends class_1044 {
    /** The animation frames stepped so far. */
    public int frames;

    /** Steps the atlas's animated sprites on a frame. */
    public void method_4612() {
        frames++;
    }
}
