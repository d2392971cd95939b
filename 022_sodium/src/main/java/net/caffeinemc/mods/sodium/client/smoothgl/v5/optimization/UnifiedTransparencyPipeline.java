/*
 * Collects transparent objects for a frame and prepares them in place. It quantizes alpha by
 * distance, drops nearly invisible objects, ranks the rest from far to near, then groups them by
 * material and texture. processPipeline runs these four steps in that order on the shared list
 * that getTransparencyList returns. Adding and each step do nothing while disabled, the starting
 * state, and clearTransparency empties the list between frames.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.optimization;

import java.util.ArrayList;
import java.util.List;

/**
 * Unified Transparency Pipeline Optimization
 * 统一透明渲染流程
 */
public class UnifiedTransparencyPipeline {
    private static UnifiedTransparencyPipeline instance;
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // 透明渲染数据
    public static class TransparencyData {
        float x, y, z;
        float alpha;
        int textureId;
        int materialId;
        /**
         * Supplied by the caller and read by both the alpha step and the depth sort.
         */
        float distance;
        /**
         * Written by sortTransparency as the object's far-to-near rank.
         */
        int sortKey;
    }
    
    private List<TransparencyData> transparencyList = new ArrayList<>();
    
    public static UnifiedTransparencyPipeline getInstance() {
        if (instance == null) {
            instance = new UnifiedTransparencyPipeline();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
        if (debugMode) {
            log("Unified Transparency Pipeline enabled");
        }
    }
    
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Unified Transparency Pipeline disabled");
        }
    }
    
    /**
     * 添加透明对象
     */
    public void addTransparency(TransparencyData data) {
        if (!enabled) return;
        
        transparencyList.add(data);
    }
    
    /**
     * 排序透明对象
     */
    public void sortTransparency() {
        if (!enabled) return;
        
        // 简单的深度排序
        transparencyList.sort((a, b) -> Float.compare(b.distance, a.distance));
        
        // 应用排序
        for (int i = 0; i < transparencyList.size(); i++) {
            // The comparator's arguments are reversed so the largest distance comes first. sortKey
            // then records each object's rank, which survives the later regrouping by material.
            transparencyList.get(i).sortKey = i;
        }
    }
    
    /**
     * 批处理透明对象
     */
    public void batchTransparency() {
        if (!enabled) return;
        
        // 按材质和纹理分组
        transparencyList.sort((a, b) -> {
            // List.sort is stable, so objects with the same material and texture keep the
            // far-to-near order set just before.
            if (a.materialId != b.materialId) {
                return Integer.compare(a.materialId, b.materialId);
            }
            return Integer.compare(a.textureId, b.textureId);
        });
    }
    
    /**
     * 应用Alpha简化
     */
    public void simplifyAlpha() {
        if (!enabled) return;
        
        // 简化Alpha值
        for (TransparencyData data : transparencyList) {
            // Beyond 64 units alpha snaps to multiples of 1/16, between 32 and 64 to multiples of
            // 1/8, and at 32 or nearer it is unchanged. Alpha 0.7 becomes 11/16 = 0.6875 at
            // distance 70 and 6/8 = 0.75 at distance 40.
            if (data.distance > 64.0f) {
                // 远距离对象使用简化Alpha
                data.alpha = Math.round(data.alpha * 16) / 16.0f;
            } else if (data.distance > 32.0f) {
                // 中距离对象使用简化Alpha
                data.alpha = Math.round(data.alpha * 8) / 8.0f;
            }
        }
    }
    
    /**
     * 减少过度绘制
     */
    public void reduceOverdraw() {
        if (!enabled) return;
        
        // 移除几乎完全透明的对象
        transparencyList.removeIf(data -> data.alpha < 0.05f);
    }
    
    /**
     * 处理统一透明渲染流程
     */
    public void processPipeline() {
        // Quantizing before removal lets rounding feed the cut: alpha 0.04 at distance 40 rounds
        // to 0 and is then removed, while 0.06 at distance 70 becomes 0.0625 and stays.
        if (!enabled) return;
        
        // 简化处理
        simplifyAlpha();
        
        // 减少过度绘制
        reduceOverdraw();
        
        // 排序处理
        sortTransparency();
        
        // 批量处理
        batchTransparency();
    }
    
    /**
     * 获取透明对象列表
     */
    public List<TransparencyData> getTransparencyList() {
        return transparencyList;
    }
    
    /**
     * 清除透明对象列表
     */
    public void clearTransparency() {
        transparencyList.clear();
    }
    
    /**
     * 获取透明对象数量
     */
    public int getTransparencyCount() {
        return transparencyList.size();
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Unified Transparency Pipeline] " + message);
    }
}
