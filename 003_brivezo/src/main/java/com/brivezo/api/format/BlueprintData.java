package com.brivezo.api.format;

import java.util.Map;

/**
 * A blueprint in a format-neutral shape, as read from or written to a file.
 *
 * [blocks] is [x, y, z] flattened by {@link #index}; it indexes [palette].
 * Palette entries are block state strings such as
 * `minecraft:oak_stairs[facing=east]`.
 */
public record BlueprintData(
        String name,
        String author,
        int width, int height, int length,
        String[] palette,
        int[] blocks,
        /** Cell index -> block entity data. Only cells that carry a block
         * entity. */
        Map<Integer, String> blockEntities) {

    public BlueprintData {
        if (width <= 0 || height <= 0 || length <= 0) throw new IllegalArgumentException("empty size");
        if (blocks.length != width * height * length) {
            throw new IllegalArgumentException("blocks has " + blocks.length + " cells, size says " + width * height * length);
        }
        // A null name, author or entity map becomes empty, so readers never see null there.
        if (name == null) name = "";
        if (author == null) author = "";
        if (blockEntities == null) blockEntities = Map.of();
    }

    public int index(int x, int y, int z) {
        // Cells run x fastest, then z, then y. With width 4 and length 3, the cell (x=1, y=2, z=1)
        // is at (2*3+1)*4+1 = 29.
        return (y * length + z) * width + x;
    }
}
