// Stand-in for the game's NBT size accounting: a byte quota and a nesting-depth limit for reads.
package net.minecraft.nbt;

public final class NbtAccounter {
    private final long quota;
    private final int maxDepth;
    private long used;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, 512); }

    public void accountBytes(long bytes) {
        used += bytes;
        if (used > quota) throw new NbtException("Tried to read NBT tag that was too big; tried to allocate: " + used + " bytes where max allowed: " + quota);
    }

    public void pushDepth() {
        if (++depth > maxDepth) throw new NbtException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
    }

    /**
     * Unlike the game, there is no check here for popping below the top level, where the game
     * throws.
     */
    public void popDepth() { depth--; }
}
