// Stand-in for the game's paletted-container strategy: the id map values are numbered by, and the bit widths it uses.
package net.minecraft.world.level.chunk;

import net.minecraft.core.IdMap;

public final class Strategy<T> {
    private final IdMap<T> globalMap;

    private Strategy(IdMap<T> globalMap) { this.globalMap = globalMap; }

    public static <T> Strategy<T> createForBlockStates(IdMap<T> ids) { return new Strategy<>(ids); }

    public IdMap<T> globalMap() { return globalMap; }

    /** Bits a cell takes for a palette of this many entries: 0 for one value, 4..8 for a local palette, else the global width. */
    public int bitsFor(int paletteSize) {
        if (paletteSize <= 1) return 0;
        int bits = Math.max(4, 32 - Integer.numberOfLeadingZeros(paletteSize - 1));
        return bits <= 8 ? bits : globalBits();
    }

    public int globalBits() { return Math.max(1, 32 - Integer.numberOfLeadingZeros(Math.max(1, globalMap.size() - 1))); }
}
