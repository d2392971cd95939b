package com.brivezo.client.save;

/**
 * How near a chunk has to be before its entities count as seen.
 */
public final class EntityReach {

    private static final int SHORTEST_DEFAULT = 4 * 16;

    private EntityReach() {
    }

    /**
     * View distance in chunks -> the walk's working reach in blocks, capped at
     * {@link #SHORTEST_DEFAULT}.
     */
    public static int blocks(int viewDistanceChunks) {
        // Caps the reach at four chunks: a view distance of 2 gives 32 blocks, while 10 gives 64.
        return Math.min(SHORTEST_DEFAULT, viewDistanceChunks * 16);
    }

    /**
     * Whether the whole chunk (chunkX, chunkZ) lies within {@code reach} blocks
     * of the player on both axes, measured to the chunk's farthest edge.
     */
    public static boolean covers(int playerX, int playerZ, int chunkX, int chunkZ, int reach) {
        int west = chunkX << 4;
        int north = chunkZ << 4;
        // Uses the far edge so the whole chunk must fit. Chunk 0 spans blocks 0 to 15, so a player
        // at x=20 gets dx = max(20, 5) = 20.
        int dx = Math.max(Math.abs(playerX - west), Math.abs(playerX - (west + 15)));
        int dz = Math.max(Math.abs(playerZ - north), Math.abs(playerZ - (north + 15)));
        return Math.max(dx, dz) <= reach;
    }
}
