/*
 * Keeps a per-frame list of transparent particles with their distance to the camera and orders it
 * from far to near, either exactly or by coarse distance buckets. updateCamera sets the reference
 * point, and addParticle measures each particle against it at that moment. sortLightweight
 * reorders the shared list that getSortedParticles returns, and clearFrame empties it. Counters
 * for added, sorted and approximately sorted particles grow across frames until resetStats. Adding
 * and sorting do nothing while disabled, the starting state.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle;

import java.util.ArrayList;
import java.util.List;

/**
 * Lightweight Transparent Sorting Optimization
 * 轻量级透明排序优化
 */
public class LightweightTransparentSorting {
    private static LightweightTransparentSorting instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // 透明粒子数据
    public static class TransparentParticle {
        /**
         * distance is fixed at creation, so moving the camera later does not reorder particles
         * already added.
         */
        final float x, y, z;
        final float distance;
        final int particleId;
        
        TransparentParticle(float x, float y, float z, float distance, int particleId) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.distance = distance;
            this.particleId = particleId;
        }
    }
    
    // 透明粒子列表
    private List<TransparentParticle> particles = new ArrayList<>();
    
    // 相机位置
    private float cameraX = 0.0f;
    private float cameraY = 0.0f;
    private float cameraZ = 0.0f;
    
    // 轻量级排序参数
    private boolean enableApproximateSort = true;
    /**
     * Approximate bucket sorting is on by default, with buckets 8 units wide.
     */
    private int sortBucketSize = 8;
    
    // 性能统计
    private long totalParticles = 0;
    private long sortedParticles = 0;
    private long approximateSorts = 0;
    
    public static LightweightTransparentSorting getInstance() {
        if (instance == null) {
            instance = new LightweightTransparentSorting();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Lightweight Transparent Sorting enabled");
        }
    }
    
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Lightweight Transparent Sorting disabled");
        }
    }
    
    /**
     * 更新相机位置
     */
    public void updateCamera(float x, float y, float z) {
        cameraX = x;
        cameraY = y;
        cameraZ = z;
    }
    
    /**
     * 计算粒子与相机的距离
     */
    private float getDistance(float x, float y, float z) {
        // Euclidean distance from the last position passed to updateCamera, or from the origin if
        // none was passed.
        float dx = x - cameraX;
        float dy = y - cameraY;
        float dz = z - cameraZ;
        return (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
    }
    
    /**
     * 添加透明粒子
     */
    public void addParticle(float x, float y, float z, int particleId) {
        if (!enabled) return;
        
        float distance = getDistance(x, y, z);
        // totalParticles counts every particle accepted while enabled, across frames.
        particles.add(new TransparentParticle(x, y, z, distance, particleId));
        totalParticles++;
    }
    
    /**
     * 轻量级排序
     */
    public void sortLightweight() {
        if (!enabled) return;
        
        // Both branches put the farthest particles first, but only the exact branch orders by
        // distance; the approximate one orders only by bucket.
        if (enableApproximateSort) {
            // 使用近似排序
            approximateSort();
            // Counts particles sorted approximately, matching the particle total used by
            // getApproximateSortRatio.
            approximateSorts += particles.size();
        } else {
            // 使用完整排序
            particles.sort((a, b) -> Float.compare(b.distance, a.distance));
        }
        
        // Accumulates across frames, like totalParticles, until resetStats.
        sortedParticles += particles.size();
    }
    
    /**
     * 近似排序（桶排序）
     */
    private void approximateSort() {
        // 简单的桶排序
        List<List<TransparentParticle>> buckets = new ArrayList<>();
        // Sixteen fixed buckets; with the default width of 8 they cover 0 to 128 units.
        for (int i = 0; i < 16; i++) {
            buckets.add(new ArrayList<>());
        }
        
        // 分配到桶中
        for (TransparentParticle p : particles) {
            // Float division then truncation picks the bucket: distance 37.5 / 8 = 4.69 gives
            // bucket 4. With the default width, everything at 120 or more shares bucket 15.
            int bucketIndex = (int) (p.distance / sortBucketSize);
            if (bucketIndex >= 16) bucketIndex = 15;
            buckets.get(bucketIndex).add(p);
        }
        
        // 收集结果（从远到近）
        particles.clear();
        // Buckets are emitted from 15 down to 0 for far-to-near order. Within a bucket particles
        // keep their insertion order rather than being ordered by exact distance.
        for (int i = 15; i >= 0; i--) {
            particles.addAll(buckets.get(i));
        }
    }
    
    /**
     * 获取排序后的粒子
     */
    public List<TransparentParticle> getSortedParticles() {
        // Returns the live list, which the next sort or clearFrame changes.
        return particles;
    }
    
    /**
     * 清除帧数据
     */
    public void clearFrame() {
        // Only the particle list is emptied; the statistics counters carry over.
        particles.clear();
    }
    
    /**
     * 获取排序比例
     */
    public float getSortRatio() {
        if (totalParticles == 0) return 0.0f;
        // Example: 100 particles added and one sort of those 100 give 1.0.
        return (float) sortedParticles / totalParticles;
    }
    
    /**
     * 获取近似排序比例
     */
    public float getApproximateSortRatio() {
        if (totalParticles == 0) return 0.0f;
        return (float) approximateSorts / totalParticles;
    }
    
    /**
     * 设置近似排序
     */
    public void setApproximateSort(boolean enabled) {
        enableApproximateSort = enabled;
    }
    
    /**
     * 设置排序桶大小
     */
    public void setSortBucketSize(int size) {
        // Larger widths make buckets coarser and move the clamp point, 15 times the width.
        sortBucketSize = size;
    }
    
    /**
     * 重置统计
     */
    public void resetStats() {
        totalParticles = 0;
        sortedParticles = 0;
        approximateSorts = 0;
    }
    
    private void logStats() {
        float sortRatio = getSortRatio() * 100.0f;
        float approximateRatio = getApproximateSortRatio() * 100.0f;
        log(String.format("Stats: total=%d, sorted=%.1f%%, approximate=%.1f%%", 
            totalParticles, sortRatio, approximateRatio));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Lightweight Transparent Sorting] " + message);
    }
}
