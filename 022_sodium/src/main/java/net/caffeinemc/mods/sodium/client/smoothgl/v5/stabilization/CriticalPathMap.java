package net.caffeinemc.mods.sodium.client.smoothgl.v5.stabilization;

import java.util.ArrayList;
import java.util.List;

/**
 * Critical Path Map
 * 
 * Map each component into one of three paths:
 * - HOT PATH (per chunk / per particle / per pass)
 * - WARM PATH (per resource upload / per frame)
 * - COLD PATH (configuration / init / debug)
 */
public class CriticalPathMap {
    
    /**
     * Lazily created singleton. getInstance builds the single instance on its first call.
     */
    private static CriticalPathMap instance;
    private boolean enabled = false;
    
    public enum PathType {
        HOT_PATH,    // Per chunk / per particle / per pass
        WARM_PATH,   // Per resource upload / per frame
        COLD_PATH    // Configuration / init / debug
    }
    
    private static class ComponentPath {
        String name;
        PathType pathType;
        
        ComponentPath(String name, PathType pathType) {
            this.name = name;
            this.pathType = pathType;
        }
    }
    
    private List<ComponentPath> componentPaths = new ArrayList<>();
    
    public static CriticalPathMap getInstance() {
        if (instance == null) {
            instance = new CriticalPathMap();
        }
        return instance;
    }
    
    public void enable() {
        enabled = true;
        initializeComponentPaths();
    }
    
    public void disable() {
        enabled = false;
    }
    
    /**
     * Only hot-path entries are registered, so any name not listed here reads as WARM_PATH.
     * Calling enable() again appends the same entries; lookup returns the first match, so results
     * do not change.
     */
    private void initializeComponentPaths() {
        // HOT PATH components
        componentPaths.add(new ComponentPath("TransparentPassOptimization", PathType.HOT_PATH));
        componentPaths.add(new ComponentPath("UploadPipelineImprovements", PathType.HOT_PATH));
        componentPaths.add(new ComponentPath("ParticleBatching", PathType.HOT_PATH));
        componentPaths.add(new ComponentPath("SharedVisibilitySystem", PathType.HOT_PATH));
        componentPaths.add(new ComponentPath("ChunkRenderContext", PathType.HOT_PATH));
    }
    
    /**
     * Linear scan with exact, case-sensitive names. Before enable() the list is empty and every
     * name, including null, resolves to WARM_PATH.
     */
    public PathType getPathType(String componentName) {
        for (ComponentPath path : componentPaths) {
            if (path.name.equals(componentName)) {
                return path.pathType;
            }
        }
        return PathType.WARM_PATH; // Default to WARM PATH
    }
    
    public boolean isHotPath(String componentName) {
        return getPathType(componentName) == PathType.HOT_PATH;
    }
}
