package com.telrario.common.world;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Groups block positions into areas: points no more than {@code gap} apart on every axis belong to
 * the same area, transitively.
 *
 * <p>The clustering buckets points into a grid of cells, then unions each point with every point
 * within the gap in its own and neighbouring cells. Areas are compared by the distance to their
 * edges, never their centres.
 */
public final class StorageAreas {
    /** The default gap, in blocks. */
    public static final int GAP = 8;

    /** One found area: its bounding box and how many points it holds. */
    public record Area(int minX, int minY, int minZ, int maxX, int maxY, int maxZ, int count) {
        /** The horizontal distance from a point to this area's footprint. */
        public double distance(int x, int z) {
            // Height is ignored: only the footprint counts.
            int dx = x < minX ? minX - x : x > maxX ? x - maxX : 0;
            // E.g. an area spanning x 0..10 and a point at x 13 gives dx 3; a point inside the
            // footprint gives 0.
            int dz = z < minZ ? minZ - z : z > maxZ ? z - maxZ : 0;

            // Squared as doubles, so large offsets can't overflow int.
            return Math.sqrt((double) dx * dx + (double) dz * dz);
        }
    }

    private StorageAreas() {}

    /** Areas of at least {@code minCount} points, from packed positions. */
    public static List<Area> of(long[] positions, int gap, int minCount) {
        int n = positions.length;
        int[] xs = new int[n];
        int[] ys = new int[n];
        int[] zs = new int[n];
        
        for (int i = 0; i < n; i++) {
        	xs[i] = unpackX(positions[i]);
            ys[i] = unpackY(positions[i]);
            zs[i] = unpackZ(positions[i]);
        }
        
        return of(xs, ys, zs, gap, minCount);
    }

    /** Areas in three parallel arrays, one entry per point. {@link #of(long[], int, int)} builds them from packed positions. */
    public static List<Area> of(int[] xs, int[] ys, int[] zs, int gap) {
        return of(xs, ys, zs, gap, 1);
    }

    public static List<Area> of(int[] xs, int[] ys, int[] zs, int gap, int minCount) {
        int n = xs.length;
        int[] parent = new int[n];
        for (int i = 0; i < n; i++) parent[i] = i;

        // With the cell as wide as the gap, two points within the gap on every axis lie in the
        // same or adjacent cells. A gap of 0 or less still makes 1-wide cells, and a negative gap
        // joins nothing.
        int cell = Math.max(1, gap);

        Map<Long, List<Integer>> grid = new HashMap<>();
        for (int i = 0; i < n; i++) {
        	// Each cell packed into one long key.
            grid.computeIfAbsent(cellKey(Math.floorDiv(xs[i], cell), Math.floorDiv(ys[i], cell), Math.floorDiv(zs[i], cell)),
                    k -> new ArrayList<>()).add(i);
        }

        for (int i = 0; i < n; i++) {
        	int cx = Math.floorDiv(xs[i], cell);
            int cy = Math.floorDiv(ys[i], cell);
            int cz = Math.floorDiv(zs[i], cell);

            for (int dx = -1; dx <= 1; dx++) {
            	for (int dy = -1; dy <= 1; dy++) {
                	for (int dz = -1; dz <= 1; dz++) {
                		List<Integer> near = grid.get(cellKey(cx + dx, cy + dy, cz + dz));

                        if (near == null) continue;

                        for (int j : near) {
                        	// Each pair is tested only once, from its lower index.
                        	if (j <= i) continue;
                            if (Math.abs(xs[i] - xs[j]) > gap
                                    || Math.abs(ys[i] - ys[j]) > gap
                                    || Math.abs(zs[i] - zs[j]) > gap) {
                            	continue;
                            }
                            union(parent, i, j);
                        }
                    }
                }
            }
        }

        // Bounding box and point count per cluster.
        Map<Integer, int[]> boxes = new HashMap<>();
        for (int i = 0; i < n; i++) {
        	// Box layout: min x, y, z, then max x, y, z, then the point count.
        	int[] box = boxes.computeIfAbsent(find(parent, i), root -> new int[] {
                        Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
                        Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, 0
                    });
            box[0] = Math.min(box[0], xs[i]);
            box[1] = Math.min(box[1], ys[i]);
            box[2] = Math.min(box[2], zs[i]);
            box[3] = Math.max(box[3], xs[i]);
            box[4] = Math.max(box[4], ys[i]);
            box[5] = Math.max(box[5], zs[i]);
            box[6]++;
        }

        List<Area> out = new ArrayList<>();
        for (int[] box : boxes.values()) {
        	// minCount filters finished areas only; smaller clusters still took part in joining.
        	if (box[6] < minCount) continue;
            out.add(new Area(box[0], box[1], box[2], box[3], box[4], box[5], box[6]));
        }
        
        // A stable order: by minX, then minZ, then minY.
        out.sort(Comparator.comparingInt(Area::minX).thenComparingInt(Area::minZ).thenComparingInt(Area::minY));
        return out;
    }

    /**
     * The nearest area within {@code reach} of a point, or null. Nearness is to the footprint, not
     * the centre.
     */
    public static Area around(List<Area> areas, int x, int z, int reach) {
        Area best = null;
        double bestDistance = Double.MAX_VALUE;

        for (Area candidate : areas) {
        	double distance = candidate.distance(x, z);

            // The reach is inclusive, and on a tie the earlier area in the list is kept.
            if (distance <= reach && distance < bestDistance) {
            	best = candidate;
                bestDistance = distance;
            }
        }

        return best;
    }

    /** Root of a point's cluster, with path halving. */
    private static int find(int[] parent, int index) {
        while (parent[index] != index) {
            parent[index] = parent[parent[index]];
            index = parent[index];
        }

        return index;
    }
    
    private static int root(int[] parent, int i) {
        // Find root of element i
        int r = i;
        while (parent[r] != r) r = parent[r];
        return r;
    }

    private static void union(int[] parent, int first, int second) {
    	int rootFirst = find(parent, first);
        int rootSecond = find(parent, second);

        if (rootFirst == rootSecond) return;

        // The lower root wins.
        parent[Math.max(rootFirst, rootSecond)] = Math.min(rootFirst, rootSecond);
    }

    private static long cellKey(int x, int y, int z) {
        // 21 bits per axis, masked so a negative cell doesn't bleed into its neighbour's bits.
        return ((x & 0x1FFFFFL) << 42) | ((y & 0x1FFFFFL) << 21) | (z & 0x1FFFFFL);
    }

    /** Positions packed with x in the top 26 bits, z in the next 26 and y in the low 12. */
    static int unpackX(long packed) {
        // Arithmetic shift sign-extends, so x spans -2^25 to 2^25-1.
        return (int) (packed << 0 >> 38);
    }

    static int unpackY(long packed) {
        // y sign-extends from 12 bits: -2048 to 2047.
        return (int) (packed << 52 >> 52);
    }

    static int unpackZ(long packed) {
        // Shifting left 26 drops x, then shifting right 38 drops y and sign-extends z.
        return (int) (packed << 26 >> 38);
    }

    static long pack(int x, int y, int z) {
        // Values outside each field's range are masked and wrap, e.g. y 2048 unpacks as -2048.
        return ((x & 0x3FFFFFFL) << 38) | (y & 0xFFFL) | ((z & 0x3FFFFFFL) << 12);
    }
}
