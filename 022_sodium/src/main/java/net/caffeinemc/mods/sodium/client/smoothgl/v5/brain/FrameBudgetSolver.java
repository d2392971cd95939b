package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

/**
 * Frame Budget Solver V5
 * 
 * The Frame Budget Solver dynamically distributes frame time budget across
 * particle, upload, foliage, transparency and geometry systems based on
 * current load.
 */
public class FrameBudgetSolver {
    private static FrameBudgetSolver instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Budget allocation (in milliseconds)
    public static class BudgetAllocation {
        float particleBudgetMs;
        float uploadBudgetMs;
        float foliageBudgetMs;
        float transparencyBudgetMs;
        float geometryBudgetMs;
        
        void reset() {
            particleBudgetMs = 2.0f;
            uploadBudgetMs = 4.0f;
            foliageBudgetMs = 1.5f;
            transparencyBudgetMs = 3.0f;
            geometryBudgetMs = 5.0f;
        }
    }
    
    private BudgetAllocation currentAllocation = new BudgetAllocation();
    private float totalBudgetMs = 16.67f;

    public static FrameBudgetSolver getInstance() {
        if (instance == null) {
            instance = new FrameBudgetSolver();
        }
        return instance;
    }

    /**
     * Enable Frame Budget Solver.
     */
    public void enable() {
        this.enabled = true;
        currentAllocation.reset();
        
        if (debugMode) {
            log("V5 Frame Budget Solver enabled (dynamic budget distribution)");
        }
    }

    /**
     * Disable Frame Budget Solver.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V5 Frame Budget Solver disabled");
        }
    }

    /**
     * Solve budget allocation based on current frame state.
     */
    public BudgetAllocation solveBudget(FrameContext.FrameState state) {
        // When disabled, returns the last allocation unchanged.
        if (!enabled) return currentAllocation;
        
        currentAllocation.reset();
        
        // Adjust budgets based on frame time
        float frameTimeRatio = state.frameTimeMs / totalBudgetMs;
        
        // The ratio is frame time divided by total budget, so 21 ms at 16.67 ms gives 1.26, which
        // counts as heavy. For ratios from 0.8 to 1.0 no branch matches and the reset baseline
        // stays. A zero total budget gives Infinity, which is heavy, or NaN, which keeps the
        // baseline.
        if (frameTimeRatio > 1.2f) {
            // Heavy load: reduce all budgets
            currentAllocation.particleBudgetMs = 0.5f;
            currentAllocation.uploadBudgetMs = 1.0f;
            currentAllocation.foliageBudgetMs = 0.5f;
            currentAllocation.transparencyBudgetMs = 1.0f;
            currentAllocation.geometryBudgetMs = 2.0f;
        } else if (frameTimeRatio > 1.0f) {
            // Moderate load: slightly reduce budgets
            currentAllocation.particleBudgetMs = 1.0f;
            currentAllocation.uploadBudgetMs = 2.0f;
            currentAllocation.foliageBudgetMs = 0.8f;
            currentAllocation.transparencyBudgetMs = 1.5f;
            currentAllocation.geometryBudgetMs = 3.0f;
        } else if (frameTimeRatio < 0.8f) {
            // Light load: increase budgets
            currentAllocation.particleBudgetMs = 3.0f;
            currentAllocation.uploadBudgetMs = 6.0f;
            currentAllocation.foliageBudgetMs = 2.0f;
            currentAllocation.transparencyBudgetMs = 4.0f;
            currentAllocation.geometryBudgetMs = 7.0f;
        }
        
        // Adjust based on GPU load
        if (state.gpuLoad > 0.8f) {
            // The multipliers below apply on top of the load tier and stack with each other. A
            // light-load particle budget of 3.0 with high GPU load, heap pressure and a join burst
            // ends at 3.0*0.5*0.6*0.5 = 0.45 ms.
            currentAllocation.particleBudgetMs *= 0.5f;
            currentAllocation.transparencyBudgetMs *= 0.7f;
        }
        
        // Adjust based on heap pressure
        if (state.heapPressure > 0.8f) {
            currentAllocation.particleBudgetMs *= 0.6f;
            currentAllocation.geometryBudgetMs *= 0.8f;
        }
        
        // Adjust for burst scenarios
        if (state.inJoinBurst) {
            // The join burst is the only adjustment that raises a budget. Under light load, upload
            // grows from 6.0 to 9.0 ms.
            currentAllocation.uploadBudgetMs *= 1.5f;
            currentAllocation.particleBudgetMs *= 0.5f;
        }
        
        return currentAllocation;
    }

    /**
     * Get current budget allocation.
     */
    public BudgetAllocation getCurrentAllocation() {
        // Returns the shared allocation, which the next solve overwrites.
        return currentAllocation;
    }

    /**
     * Set total frame budget.
     */
    public void setTotalBudget(float budgetMs) {
        // Only moves the ratio thresholds. The tier budgets are fixed milliseconds and do not
        // scale with this value.
        this.totalBudgetMs = budgetMs;
    }

    private void log(String message) {
        System.out.println("[SmoothGL V5 Frame Budget Solver] " + message);
    }
}
