// Stand-in for the renderer's light setups: remembers which one was set up last.
package com.mojang.blaze3d.platform;

public class Lighting implements AutoCloseable {
    private Entry current;

    public void setupFor(Entry entry) { current = entry; }

    public Entry current() { return current; }

    @Override
    public void close() {}

    public enum Entry { LEVEL, ITEMS_FLAT, ITEMS_3D, ENTITY_IN_UI, PLAYER_SKIN }
}
