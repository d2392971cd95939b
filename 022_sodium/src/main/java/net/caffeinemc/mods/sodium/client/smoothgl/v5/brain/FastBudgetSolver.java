package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

/**
 * Fast Budget Solver (linear split)
 * 
 * A simplified, fast budget solver that uses linear split approach.
 * This provides quick budget decisions without complex optimization.
 */
public class FastBudgetSolver {
    private static FastBudgetSolver instance;
    
    private boolean enabled = false;
    private boolean debugMode = false;
    
    // Budget split state
    public static class BudgetSplit {
        float particleBudgetMs;
        float uploadBudgetMs;
        float foliageBudgetMs;
        float transparencyBudgetMs;
        float geometryBudgetMs;
        
        void reset() {
            // Baseline values. solveBudget overwrites all five in either branch, so these only
            // show before the first solve.
            particleBudgetMs = 2.0f;
            uploadBudgetMs = 4.0f;
            foliageBudgetMs = 1.5f;
            transparencyBudgetMs = 3.0f;
            geometryBudgetMs = 5.0f;
        }
    }
    
    private BudgetSplit currentSplit = new BudgetSplit();
    private float frameBudgetMs = 16.67f; // 60 FPS target

    public static FastBudgetSolver getInstance() {
        if (instance == null) {
            instance = new FastBudgetSolver();
        }
        return instance;
    }

    /**
     * Enable Fast Budget Solver.
     */
    public void enable() {
        this.enabled = true;
        currentSplit.reset();
        
        if (debugMode) {
            log("V6 Fast Budget Solver enabled (linear split)");
        }
    }

    /**
     * Disable Fast Budget Solver.
     */
    public void disable() {
        this.enabled = false;
        if (debugMode) {
            log("V6 Fast Budget Solver disabled");
        }
    }

    /**
     * Solve budget using linear split approach (fast).
     */
    public BudgetSplit solveBudget(boolean heavyLoad) {
        // When disabled, returns the last split unchanged.
        if (!enabled) return currentSplit;
        
        currentSplit.reset();
        
        // Only this branch uses frameBudgetMs. At 16.67 ms it gives particle 1.67, geometry 5.0,
        // transparency 3.33, upload 5.0 and foliage 1.67 ms.
        if (heavyLoad) {
            // Heavy load: split as fractions of the frame budget
            currentSplit.particleBudgetMs = frameBudgetMs * 0.1f;
            currentSplit.geometryBudgetMs = frameBudgetMs * 0.3f;
            currentSplit.transparencyBudgetMs = frameBudgetMs * 0.2f;
            currentSplit.uploadBudgetMs = frameBudgetMs * 0.3f;
            currentSplit.foliageBudgetMs = frameBudgetMs * 0.1f;
        } else {
            // Normal load: fixed budgets
            currentSplit.particleBudgetMs = 3.0f;
            // These fixed values ignore frameBudgetMs entirely.
            currentSplit.uploadBudgetMs = 6.0f;
            currentSplit.foliageBudgetMs = 2.0f;
            currentSplit.transparencyBudgetMs = 4.0f;
            currentSplit.geometryBudgetMs = 7.0f;
        }
        
        // Returns the shared split object, which the next solve overwrites.
        return currentSplit;
    }

    /**
     * Get current budget split.
     */
    public BudgetSplit getCurrentSplit() {
        return currentSplit;
    }

    /**
     * Set frame budget.
     */
    public void setFrameBudget(float budgetMs) {
        // Any value is accepted and takes effect on the next heavy-load solve.
        this.frameBudgetMs = budgetMs;
    }

    private void log(String message) {
        System.out.println("[SmoothGL V6 Fast Budget Solver] " + message);
    }
}
