/*
 * Groups vertex indices into batches keyed by material, texture and transparency mode, orders
 * those batches so equal keys sit together, and counts how many render state switches that order
 * would cost. A caller feeds vertices through addVertex and then calls optimizeDrawOrder. That
 * method sorts the shared batch list and recomputes the counters read by getStateChangeCount,
 * getTotalDrawCount and getStateChangeRatio. All state lives in the single instance from
 * getInstance, and clearBatches empties it between uses. addVertex, sortBatches and
 * optimizeDrawOrder do nothing while the instance is disabled, which is its starting state.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.optimization;

import java.util.ArrayList;
import java.util.List;

/**
 * State Change Minimization Optimization
 * 最小化渲染状态切换
 */
public class StateChangeMinimization {
    private static StateChangeMinimization instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // 渲染批次
    public static class RenderBatch {
        /**
         * Each batch stands for one distinct (material, texture, transparency) triple, and
         * vertexIndices keeps indices in the order they were added.
         */
        int materialId;      // 材质ID
        int textureId;       // 纹理ID
        int transparencyMode; // 透明模式
        List<Integer> vertexIndices = new ArrayList<>();
        
        RenderBatch(int materialId, int textureId, int transparencyMode) {
            this.materialId = materialId;
            this.textureId = textureId;
            this.transparencyMode = transparencyMode;
        }
    }
    
    private List<RenderBatch> renderBatches = new ArrayList<>();
    
    // 性能统计
    private int stateChanges = 0;
    private int totalDraws = 0;
    
    /**
     * Creates the shared instance on the first call, and every later call returns that same
     * object.
     */
    public static StateChangeMinimization getInstance() {
        if (instance == null) {
            instance = new StateChangeMinimization();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("State Change Minimization enabled");
        }
    }
    
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("State Change Minimization disabled");
        }
    }
    
    /**
     * 添加渲染顶点
     */
    public void addVertex(int materialId, int textureId, int transparencyMode, int vertexIndex) {
        // While disabled the index is dropped, not queued for later.
        if (!enabled) return;
        
        // 查找或创建渲染批次
        RenderBatch batch = findBatch(materialId, textureId, transparencyMode);
        if (batch == null) {
            batch = new RenderBatch(materialId, textureId, transparencyMode);
            renderBatches.add(batch);
        }
        
        batch.vertexIndices.add(vertexIndex);
    }
    
    /**
     * 查找渲染批次
     */
    private RenderBatch findBatch(int materialId, int textureId, int transparencyMode) {
        // The linear scan makes lookup cost grow with the number of distinct triples, and a
        // repeated triple always joins its existing batch.
        for (RenderBatch batch : renderBatches) {
            if (batch.materialId == materialId &&
                batch.textureId == textureId &&
                batch.transparencyMode == transparencyMode) {
                return batch;
            }
        }
        return null;
    }
    
    /**
     * 排序渲染批次
     */
    public void sortBatches() {
        if (!enabled) return;
        
        // 按材质、纹理、透明模式排序
        renderBatches.sort((a, b) -> {
            // Material is the primary key, then texture, then transparency mode, all ascending, so
            // batches sharing a material become adjacent.
            if (a.materialId != b.materialId) {
                return Integer.compare(a.materialId, b.materialId);
            }
            if (a.textureId != b.textureId) {
                return Integer.compare(a.textureId, b.textureId);
            }
            return Integer.compare(a.transparencyMode, b.transparencyMode);
        });
    }
    
    /**
     * 优化绘制顺序
     */
    public void optimizeDrawOrder() {
        if (!enabled) return;
        
        // 按材质分组
        sortBatches();
        
        // 统计状态切换
        stateChanges = 0;
        totalDraws = 0;
        // The -1 starting values make the first batch count one change for each of its three
        // fields, unless a field is itself -1. Example: batches (1,5,0), (1,6,0), (2,6,1) in that
        // order give 3, then 1 for the texture, then 2 for material and transparency, so 6 changes
        // over 3 draws.
        int lastMaterial = -1;
        int lastTexture = -1;
        int lastTransparency = -1;
        
        for (RenderBatch batch : renderBatches) {
            if (batch.materialId != lastMaterial) {
                stateChanges++;
                lastMaterial = batch.materialId;
            }
            if (batch.textureId != lastTexture) {
                stateChanges++;
                lastTexture = batch.textureId;
            }
            if (batch.transparencyMode != lastTransparency) {
                stateChanges++;
                lastTransparency = batch.transparencyMode;
            }
            // stateChanges and totalDraws are both reset on each call.
            totalDraws++;
        }
    }
    
    /**
     * 获取渲染批次
     */
    public List<RenderBatch> getRenderBatches() {
        // Returns the live list, so the caller sees later sorts and clears.
        return renderBatches;
    }
    
    /**
     * 清除渲染批次
     */
    public void clearBatches() {
        renderBatches.clear();
        stateChanges = 0;
        totalDraws = 0;
    }
    
    /**
     * 获取状态切换数量
     */
    public int getStateChangeCount() {
        return stateChanges;
    }
    
    /**
     * 获取总绘制数量
     */
    public int getTotalDrawCount() {
        return totalDraws;
    }
    
    /**
     * 获取状态切换率
     */
    public float getStateChangeRatio() {
        // Divides by three possible changes per draw, the most the loop can count, so the result
        // lies between 0 and 1; the example above gives 6 / 9, about 0.67. The counts reflect only
        // the last optimizeDrawOrder, not batches added since.
        if (totalDraws == 0) return 0.0f;
        return (float) stateChanges / (totalDraws * 3); // 材质+纹理+透明模式
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 State Change Minimization] " + message);
    }
}
