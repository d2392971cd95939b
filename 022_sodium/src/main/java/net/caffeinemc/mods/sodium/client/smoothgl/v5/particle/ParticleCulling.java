/*
 * Decides per particle whether to skip it, first by straight-line distance from the camera and
 * then by a vertical band around the camera height, and counts each outcome. updateCamera sets the
 * reference point that shouldCull reads. The setters switch each test on or off or change the
 * distance limit. The ratio getters divide the culled counts by every particle checked since
 * resetStats. The single instance from getInstance starts disabled, and while disabled shouldCull
 * keeps everything and counts nothing.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle;

/**
 * Particle Culling Optimization
 * 粒子渲染优化，减少不可见粒子的渲染
 */
public class ParticleCulling {
    private static ParticleCulling instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // 剔除参数
    private float maxDistance = 64.0f; // 最大渲染距离
    private boolean enableDistanceCulling = true;
    private boolean enableFrustumCulling = true;
    
    // 相机位置
    private float cameraX = 0.0f;
    private float cameraY = 0.0f;
    private float cameraZ = 0.0f;
    
    // 视锥体参数
    private float frustumNear = 0.1f;
    /**
     * Half-height of the vertical band that shouldCull tests around the camera.
     */
    private float frustumFar = 256.0f;
    
    // 性能统计
    private long totalParticles = 0;
    private long culledParticles = 0;
    private long distanceCulled = 0;
    private long frustumCulled = 0;
    
    public static ParticleCulling getInstance() {
        if (instance == null) {
            instance = new ParticleCulling();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Particle Culling enabled");
        }
    }
    
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Particle Culling disabled");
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
     * 检查粒子是否应该被剔除
     */
    public boolean shouldCull(float x, float y, float z) {
        if (!enabled) return false;
        
        // Every check while enabled is counted, so totalParticles is the denominator of all three
        // ratios.
        totalParticles++;
        
        // 距离剔除
        if (enableDistanceCulling) {
            // Example with the camera at (0, 64, 0) and the default limit of 64: a particle at
            // (30, 64, 40) is 50 away and kept, one at (0, 64, 70) is 70 away and culled. A
            // particle exactly at the limit is kept.
            float dx = x - cameraX;
            float dy = y - cameraY;
            float dz = z - cameraZ;
            float distance = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
            
            if (distance > maxDistance) {
                distanceCulled++;
                culledParticles++;
                // Returning here counts each particle under at most one reason, so culledParticles
                // equals distanceCulled plus frustumCulled.
                return true;
            }
        }
        
        // 视锥体剔除（简化版）
        if (enableFrustumCulling) {
            // 简化的视锥体检测：仅检查垂直方向
            if (y < cameraY - frustumFar || y > cameraY + frustumFar) {
                // A particle more than 256 above or below the camera is over 256 away. So with
                // distance culling on at 64, it never reaches this test, and the band only culls
                // when distance culling is off or maxDistance exceeds 256. With distance culling
                // off and camera height 64, y = 400 is above 320 and culled.
                frustumCulled++;
                culledParticles++;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * 获取剔除比例
     */
    public float getCullRatio() {
        if (totalParticles == 0) return 0.0f;
        // Example: 200 checks with 30 culled give 0.15.
        return (float) culledParticles / totalParticles;
    }
    
    /**
     * 获取距离剔除比例
     */
    public float getDistanceCullRatio() {
        if (totalParticles == 0) return 0.0f;
        return (float) distanceCulled / totalParticles;
    }
    
    /**
     * 获取视锥体剔除比例
     */
    public float getFrustumCullRatio() {
        if (totalParticles == 0) return 0.0f;
        return (float) frustumCulled / totalParticles;
    }
    
    /**
     * 设置最大渲染距离
     */
    public void setMaxDistance(float distance) {
        maxDistance = distance;
    }
    
    /**
     * 设置距离剔除
     */
    public void setDistanceCulling(boolean enabled) {
        enableDistanceCulling = enabled;
    }
    
    /**
     * 设置视锥体剔除
     */
    public void setFrustumCulling(boolean enabled) {
        enableFrustumCulling = enabled;
    }
    
    /**
     * 重置统计
     */
    public void resetStats() {
        totalParticles = 0;
        culledParticles = 0;
        distanceCulled = 0;
        frustumCulled = 0;
    }
    
    private void logStats() {
        float cullRatio = getCullRatio() * 100.0f;
        float distanceRatio = getDistanceCullRatio() * 100.0f;
        float frustumRatio = getFrustumCullRatio() * 100.0f;
        log(String.format("Stats: total=%d, culled=%.1f%% (distance=%.1f%%, frustum=%.1f%%)", 
            totalParticles, cullRatio, distanceRatio, frustumRatio));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Particle Culling] " + message);
    }
}
