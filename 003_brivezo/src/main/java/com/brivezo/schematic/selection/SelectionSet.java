package com.brivezo.schematic.selection;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;

/**
 * The set of regions one selection covers. One of them is the active region.
 */
public final class SelectionSet {

    private final List<RegionSelection> regions = new ArrayList<>();
    /**
     * -1 means no active region; add is what makes one active.
     */
    private int activeIndex = -1;

    public List<RegionSelection> regions() { return regions; }

    public boolean isEmpty() { return regions.isEmpty(); }

    /**
     * Is this the same set of boxes? Compares physical extent only; package
     * restrictions are not compared.
     */
    public boolean sameBoxes(SelectionSet o) {
        if (regions.size() != o.regions.size()) return false;
        for (int i = 0; i < regions.size(); i++) {
            RegionSelection a = regions.get(i);
            RegionSelection b = o.regions.get(i);
            // Regions compare pairwise in list order, by min and max, so the same box with its
            // corners swapped still counts as equal.
            if (!a.min().equals(b.min()) || !a.max().equals(b.max())) return false;
        }
        return true;
    }

    public int size() { return regions.size(); }

    /** adds a region and makes it the active one */
    public RegionSelection add(RegionSelection r) {
        regions.add(r);
        activeIndex = regions.size() - 1;
        return r;
    }

    public RegionSelection setActiveRegion(RegionSelection region) {
        // With no valid active index the region is appended instead of replacing one.
        if (activeIndex < 0 || activeIndex >= regions.size()) return add(region);
        regions.set(activeIndex, region);
        return region;
    }

    public RegionSelection active() {
        return (activeIndex < 0 || activeIndex >= regions.size()) ? null : regions.get(activeIndex);
    }

    public int activeIndex() { return activeIndex; }

    public void setActiveIndex(int index) {
        if (index < 0 || index >= regions.size()) return;
        activeIndex = index;
    }

    /** moves the active index by dir, wrapping both ways */
    public void cycleActive(int dir) {
        if (regions.isEmpty()) return;
        int n = regions.size();
        // The second modulo keeps the result non-negative: with 3 regions, active 0 and dir -1,
        // (-1 % 3 + 3) % 3 = 2.
        activeIndex = ((activeIndex + dir) % n + n) % n;
    }

    /** removes the active region */
    public void removeActive() {
        if (activeIndex < 0 || activeIndex >= regions.size()) return;
        regions.remove(activeIndex);
        // Removing the last region moves the index to the new last one; emptying the set leaves
        // -1.
        activeIndex = Math.min(activeIndex, regions.size() - 1);
    }

    /** removes one region by index, keeping the active selection sensible */
    public boolean remove(int index) {
        if (index < 0 || index >= regions.size()) return false;
        regions.remove(index);
        // Removing at or before the active region shifts it down by one: 4 regions, active 2,
        // remove 1 gives active 1. An emptied set ends at -1 through the min.
        if (activeIndex >= index) {
            activeIndex = Math.min(Math.max(activeIndex - 1, 0), regions.size() - 1);
        }
        return true;
    }

    public void clear() {
        regions.clear();
        activeIndex = -1;
    }

    /**
     * Lowest corner over every region: the coordinate-wise minimum, i.e. the
     * low corner of the bounding box of all regions.
     */
    public BlockPos globalMin() {
        // An empty set has no regions to lower these, so it yields Integer.MAX_VALUE on every
        // axis.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        for (RegionSelection r : regions) {
            BlockPos m = r.min();
            minX = Math.min(minX, m.getX());
            minY = Math.min(minY, m.getY());
            minZ = Math.min(minZ, m.getZ());
        }
        return new BlockPos(minX, minY, minZ);
    }

    public long totalVolume() {
        long v = 0;
        for (RegionSelection r : regions) v += r.volume();
        return v;
    }
}
