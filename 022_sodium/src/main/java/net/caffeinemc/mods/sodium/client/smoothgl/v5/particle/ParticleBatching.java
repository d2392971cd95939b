/*
 * Groups particles into per-type batches chosen from their numeric id, limits each batch, and
 * tallies draw calls whenever the batches are flushed. addParticle fills a map of batches keyed by
 * type. renderBatches records one draw call per non-empty batch and empties the map. The particle
 * and draw-call counters accumulate across flushes until resetStats. Everything lives in the
 * single instance from getInstance, and adding and flushing do nothing while it is disabled, which
 * is its starting state.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Particle Batching Optimization
 * 粒子渲染合批优化
 */
public class ParticleBatching {
    private static ParticleBatching instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // 粒子类型
    public enum ParticleType {
        SMOKE,
        FIRE,
        EXPLOSION,
        WEATHER,
        MISC
    }
    
    // 粒子批次
    public static class ParticleBatch {
        /**
         * Collects up to maxSize particles of one type, 256 by default. add does not check the
         * limit, so callers test canAdd first.
         */
        final ParticleType type;
        final List<ParticleData> particles = new ArrayList<>();
        int maxSize = 256;
        
        ParticleBatch(ParticleType type) {
            this.type = type;
        }
        
        boolean canAdd() {
            return particles.size() < maxSize;
        }
        
        void add(ParticleData data) {
            particles.add(data);
        }
        
        int size() {
            return particles.size();
        }
    }
    
    // 粒子数据
    public static class ParticleData {
        /**
         * Immutable position, size and packed color of one particle.
         */
        final float x, y, z;
        final float size;
        final int color;
        
        ParticleData(float x, float y, float z, float size, int color) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.size = size;
            this.color = color;
        }
    }
    
    private Map<ParticleType, ParticleBatch> batches = new HashMap<>();
    
    // 性能统计
    private long totalParticles = 0;
    private long batchedParticles = 0;
    private long drawCalls = 0;
    
    public static ParticleBatching getInstance() {
        if (instance == null) {
            instance = new ParticleBatching();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Particle Batching enabled");
        }
    }
    
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Particle Batching disabled");
        }
    }
    
    /**
     * 根据粒子ID确定类型
     */
    public ParticleType determineParticleType(int particleId) {
        // Ids fall into blocks of ten: 0 to 9 smoke, 10 to 19 fire, 20 to 29 explosion, 30 to 39
        // weather. Negative ids and ids of 40 or more become MISC, as does every id while
        // disabled; for example, id 35 gives WEATHER.
        if (!enabled) return ParticleType.MISC;
        
        // 简单的类型映射
        if (particleId >= 0 && particleId < 10) return ParticleType.SMOKE;
        if (particleId >= 10 && particleId < 20) return ParticleType.FIRE;
        if (particleId >= 20 && particleId < 30) return ParticleType.EXPLOSION;
        if (particleId >= 30 && particleId < 40) return ParticleType.WEATHER;
        
        return ParticleType.MISC;
    }
    
    /**
     * 添加粒子到批处理
     */
    public void addParticle(int particleId, float x, float y, float z, float size, int color) {
        if (!enabled) return;
        
        ParticleType type = determineParticleType(particleId);
        ParticleBatch batch = batches.get(type);
        // A type's batch is created the first time that type is seen after a flush, so at most
        // five batches exist.
        if (batch == null) {
            batch = new ParticleBatch(type);
            batches.put(type, batch);
        }
        
        // At 256 particles a type's batch is full, and the rest of that type for the frame are
        // discarded without being counted; 300 fire particles keep 256.
        if (batch.canAdd()) {
            batch.add(new ParticleData(x, y, z, size, color));
            totalParticles++;
            batchedParticles++;
        }
    }
    
    /**
     * 渲染批处理的粒子
     */
    public void renderBatches() {
        if (!enabled) return;
        
        // 每个非空批次计为一次绘制调用
        for (ParticleBatch batch : batches.values()) {
            // Example: fire and weather particles in one frame add two draw calls. drawCalls is
            // reset only by resetStats, not here.
            if (batch.size() > 0) {
                drawCalls++;
            }
        }
        
        // 清除批次
        batches.clear();
    }
    
    /**
     * 获取批处理比例
     */
    public float getBatchRatio() {
        if (totalParticles == 0) return 0.0f;
        // totalParticles and batchedParticles are raised together, so the result is 1.0 once
        // anything is batched and 0 before.
        return (float) batchedParticles / totalParticles;
    }
    
    /**
     * 获取绘制调用次数
     */
    public long getDrawCalls() {
        return drawCalls;
    }
    
    /**
     * 重置统计
     */
    public void resetStats() {
        totalParticles = 0;
        batchedParticles = 0;
        drawCalls = 0;
    }
    
    private void logStats() {
        float batchRatio = getBatchRatio() * 100.0f;
        log(String.format("Stats: total=%d, batched=%.1f%%, drawCalls=%d", 
            totalParticles, batchRatio, drawCalls));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Particle Batching] " + message);
    }
}
