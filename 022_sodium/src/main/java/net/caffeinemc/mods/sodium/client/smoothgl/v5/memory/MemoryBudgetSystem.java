/*
 * Keeps a fixed byte budget for each of six named subsystems and grants or refuses allocation
 * requests against it, tracking usage through paired allocate and free calls. enable must come
 * before any budget exists, since the map is empty until initializeBudgets fills it, and each
 * enable rebuilds every budget with zero usage. While disabled, or for a name without a budget,
 * allocate always grants and records nothing, free ignores the call and the checks report false.
 * getBudget and clearBudget act regardless of the enabled flag.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.memory;

import java.util.HashMap;
import java.util.Map;

public class MemoryBudgetSystem {
    private static MemoryBudgetSystem instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    /**
     * usageRatio is a cached currentUsage divided by totalBudget, rewritten by allocate and free
     * and reset by clearBudget, so code that changes currentUsage elsewhere must update it too.
     */
    public static class Budget {
        String systemName;
        long totalBudget;
        long currentUsage;
        double usageRatio;
        
        Budget(String systemName, long totalBudget) {
            this.systemName = systemName;
            this.totalBudget = totalBudget;
            this.currentUsage = 0;
            this.usageRatio = 0.0;
        }
        
        boolean isOverBudget() {
            return currentUsage > totalBudget;
        }
        
        /**
         * Uses the cached ratio, so for the 32 MB budgets it is true above 25.6 MB.
         */
        boolean isNearLimit() {
            return usageRatio > 0.8;
        }
    }
    
    private Map<String, Budget> budgets = new HashMap<>();
    
    public static MemoryBudgetSystem getInstance() {
        if (instance == null) {
            instance = new MemoryBudgetSystem();
        }
        return instance;
    }
    
    public void enable() {
        this.enabled = true;
        
        initializeBudgets();
        
        if (debugMode) {
            log("Memory Budget System enabled");
        }
    }
    
    public void disable() {
        this.enabled = false;
        
        if (debugMode) {
            log("Memory Budget System disabled");
        }
    }
    
    /**
     * put replaces any earlier Budget under the same name, so calling this again discards tracked
     * usage. The sizes fit in int arithmetic; the largest, 256 MB, is 268435456 bytes.
     */
    private void initializeBudgets() {
        budgets.put("Particles", new Budget("Particles", 64 * 1024 * 1024));       // 64MB
        budgets.put("ChunkUploads", new Budget("ChunkUploads", 128 * 1024 * 1024)); // 128MB
        budgets.put("GeometryCache", new Budget("GeometryCache", 256 * 1024 * 1024)); // 256MB
        budgets.put("TemporaryBuffers", new Budget("TemporaryBuffers", 64 * 1024 * 1024)); // 64MB
        budgets.put("Transparency", new Budget("Transparency", 32 * 1024 * 1024));  // 32MB
        budgets.put("Foliage", new Budget("Foliage", 32 * 1024 * 1024));            // 32MB
    }
    
    public boolean allocate(String systemName, long bytes) {
        if (!enabled) {
            return true;
        }
        
        Budget budget = budgets.get(systemName);
        if (budget == null) {
            return true;
        }
        
        // A request that fills the budget exactly is granted. Example: ChunkUploads holds 128 MB;
        // with 120 MB used, a 10 MB request gives 130 MB, which exceeds it, so it is refused and
        // usage stays at 120 MB.
        if (budget.currentUsage + bytes > budget.totalBudget) {
            if (debugMode) {
                log(String.format("Allocation denied for %s: %d bytes would exceed budget",
                    systemName, bytes));
            }
            return false;
        }
        
        budget.currentUsage += bytes;
        budget.usageRatio = (double) budget.currentUsage / budget.totalBudget;
        
        return true;
    }
    
    public void free(String systemName, long bytes) {
        if (!enabled) {
            return;
        }
        
        Budget budget = budgets.get(systemName);
        if (budget == null) {
            return;
        }
        
        // Clamped at zero so freeing more than was recorded cannot drive usage negative.
        budget.currentUsage = Math.max(0, budget.currentUsage - bytes);
        budget.usageRatio = (double) budget.currentUsage / budget.totalBudget;
    }
    
    public boolean isOverBudget(String systemName) {
        if (!enabled) {
            return false;
        }
        
        Budget budget = budgets.get(systemName);
        return budget != null && budget.isOverBudget();
    }
    
    public boolean isNearLimit(String systemName) {
        if (!enabled) {
            return false;
        }
        
        Budget budget = budgets.get(systemName);
        return budget != null && budget.isNearLimit();
    }
    
    /**
     * Returns null before the first enable or for an unknown name.
     */
    public Budget getBudget(String systemName) {
        return budgets.get(systemName);
    }
    
    public void clearBudget(String systemName) {
        Budget budget = budgets.get(systemName);
        if (budget != null) {
            budget.currentUsage = 0;
            budget.usageRatio = 0.0;
        }
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Memory Budget System] " + message);
    }
}
