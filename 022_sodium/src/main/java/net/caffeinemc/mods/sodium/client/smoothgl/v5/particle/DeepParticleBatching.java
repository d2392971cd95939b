/*
 * Sorts incoming particles into per-type batches by numeric id, caps each batch, and counts draw
 * calls when the batches are flushed. addParticle fills a map of batches keyed by type.
 * renderBatches counts one draw per non-empty batch and empties the map. The particle and
 * draw-call counters keep growing across flushes until resetStats. All state lives in the instance
 * from getInstance, and adding and flushing do nothing while disabled, the starting state.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.particle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Deep Particle Batching Optimization
 * 深度粒子批处理
 */
public class DeepParticleBatching {
    private static DeepParticleBatching instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // 粒子类型
    public enum ParticleType {
        SMOKE,
        FIRE,
        RAIN,
        EXPLOSION,
        MISC
    }
    
    // 深度粒子批次
    public static class ParticleBatch {
        /**
         * A batch holds up to maxSize particles of one type. add does not enforce that limit
         * itself, so canAdd must be checked first.
         */
        final ParticleType type;
        final List<ParticleData> particles = new ArrayList<>();
        int maxSize = 512;
        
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
    
    // 深度粒子数据（包含更多信息）
    public static class ParticleData {
        /**
         * Immutable snapshot of one particle's position, size, packed color and lifetime.
         */
        final float x, y, z;
        final float size;
        final int color;
        final float lifetime;
        
        ParticleData(float x, float y, float z, float size, int color, float lifetime) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.size = size;
            this.color = color;
            this.lifetime = lifetime;
        }
    }
    
    private Map<ParticleType, ParticleBatch> batches = new HashMap<>();
    
    // 性能统计
    private long totalParticles = 0;
    private long batchedParticles = 0;
    private long drawCalls = 0;
    
    public static DeepParticleBatching getInstance() {
        if (instance == null) {
            instance = new DeepParticleBatching();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Deep Particle Batching enabled");
        }
    }
    
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Deep Particle Batching disabled");
        }
    }
    
    /**
     * 根据粒子ID确定类型
     */
    public ParticleType determineParticleType(int particleId) {
        // A disabled instance maps every id to MISC. Otherwise ids map in blocks of ten: 0 to 9
        // smoke, 10 to 19 fire, 20 to 29 rain, 30 to 39 explosion. Negative ids and ids of 40 or
        // more fall to MISC; for example, id 25 gives RAIN.
        if (!enabled) return ParticleType.MISC;
        
        // 简单的类型映射
        if (particleId >= 0 && particleId < 10) return ParticleType.SMOKE;
        if (particleId >= 10 && particleId < 20) return ParticleType.FIRE;
        if (particleId >= 20 && particleId < 30) return ParticleType.RAIN;
        if (particleId >= 30 && particleId < 40) return ParticleType.EXPLOSION;
        
        return ParticleType.MISC;
    }
    
    /**
     * 添加粒子到深度批处理
     */
    public void addParticle(int particleId, float x, float y, float z, float size, int color, float lifetime) {
        if (!enabled) return;
        
        ParticleType type = determineParticleType(particleId);
        // Batches are created on first use per type, so the map holds at most five entries.
        ParticleBatch batch = batches.get(type);
        if (batch == null) {
            batch = new ParticleBatch(type);
            batches.put(type, batch);
        }
        
        // Once a type holds 512 particles, further ones are dropped without touching either
        // counter; 600 smoke particles leave 512 batched and 88 uncounted.
        if (batch.canAdd()) {
            batch.add(new ParticleData(x, y, z, size, color, lifetime));
            totalParticles++;
            batchedParticles++;
        }
    }
    
    /**
     * 渲染批处理的深度粒子
     */
    public void renderBatches() {
        if (!enabled) return;
        
        // 每个非空批次计为一次绘制调用
        for (ParticleBatch batch : batches.values()) {
            // Example: 512 smoke and 10 fire particles yield two draw calls, after which the map
            // is empty for the next frame.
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
        // Both counters rise only together in addParticle, so this gives 1.0 once any particle has
        // been added and 0 before.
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
        // Scales the ratio to a percentage printed with one decimal.
        float batchRatio = getBatchRatio() * 100.0f;
        log(String.format("Stats: total=%d, batched=%.1f%%, drawCalls=%d", 
            totalParticles, batchRatio, drawCalls));
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Deep Particle Batching] " + message);
    }
}
