/*
 * Keeps a scoreboard of named components, each with a CPU cost, GPU time saved, FPS gain and a
 * stutter flag, and turns those numbers into a keep-or-remove verdict with a reason. enable()
 * fills the list once. After that, setComponentMetrics() updates one entry by name and re-scores
 * it, and runCleanup() re-scores every entry. The getters and generateReport() only read the
 * stored verdicts, so they show whatever was last evaluated. All state lives in the single shared
 * instance.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.stabilization;

import java.util.ArrayList;
import java.util.List;

/**
 * Component Cleanup
 *
 * Each component must justify:
 * - Real CPU cost
 * - Real GPU saved
 * - Real FPS gain
 * - Stutter reduction (or not)
 *
 * If not, it is marked for removal.
 */
public class ComponentCleanup {
    
    private static ComponentCleanup instance;
    private boolean enabled = false;
    /**
     * Gates the console messages from enable(), disable() and runCleanup().
     */
    private boolean debugMode = false;
    
    // Component evaluation results
    public static class ComponentEvaluation {
        /**
         * These fields are package-private and written directly by setComponentMetrics().
         * shouldRemove and reason hold the result of the latest evaluate(); until then each entry
         * counts as kept, with an empty reason.
         */
        String name;
        double cpuCostMs;
        double gpuSavedMs;
        double fpsGain;
        boolean reducesStutter;
        boolean shouldRemove;
        String reason;
        
        /**
         * Every metric starts at zero, so an entry scored without measurements lands in the last
         * branch of evaluate() as an acceptable trade-off.
         */
        ComponentEvaluation(String name) {
            this.name = name;
            this.cpuCostMs = 0.0;
            this.gpuSavedMs = 0.0;
            this.fpsGain = 0.0;
            this.reducesStutter = false;
            this.shouldRemove = false;
            this.reason = "";
        }
        
        /**
         * Branch order matters. Removal is checked first and needs cpuCostMs above 0.3, fpsGain
         * below 2.0 and no stutter reduction. Any stutter-reducing entry is kept next, then
         * fpsGain of 5.0 or more, and everything else is kept. Example: cost 0.5 ms, gain 1.0 and
         * no stutter gives remove with reason "High CPU cost (0.500ms) for low FPS gain (1.0)".
         * Cost 0.5 with gain 3.0 is kept as an acceptable trade-off. The limits are strict, so a
         * cost of exactly 0.3 never triggers removal.
         */
        void evaluate() {
            // Evaluation logic: keep if beneficial, remove if not
            if (cpuCostMs > 0.3 && fpsGain < 2.0 && !reducesStutter) {
                shouldRemove = true;
                // String.format uses the default locale, so the decimal separator in this reason
                // can vary.
                reason = String.format("High CPU cost (%.3fms) for low FPS gain (%.1f)", cpuCostMs, fpsGain);
            } else if (reducesStutter) {
                shouldRemove = false;
                reason = "Reduces stutter - keep";
            } else if (fpsGain >= 5.0) {
                shouldRemove = false;
                reason = String.format("Good FPS gain (%.1f) - keep", fpsGain);
            } else {
                shouldRemove = false;
                reason = "Acceptable trade-off - keep";
            }
        }
    }
    
    // Components to evaluate
    private List<ComponentEvaluation> evaluations = new ArrayList<>();
    
    /**
     * Lazy singleton: the first call creates the instance and every later call returns the same
     * one.
     */
    public static ComponentCleanup getInstance() {
        if (instance == null) {
            instance = new ComponentCleanup();
        }
        return instance;
    }
    
    /**
     * Sets the flag, then fills the list. The fill is skipped when entries already exist, so
     * enabling again after disable() keeps earlier metrics and verdicts.
     */
    public void enable() {
        enabled = true;
        initializeEvaluations();
        if (debugMode) {
            log("Component Cleanup enabled");
        }
    }
    
    /**
     * Only clears the flag; the entries and their verdicts stay readable through the getters and
     * the report.
     */
    public void disable() {
        enabled = false;
        if (debugMode) {
            log("Component Cleanup disabled");
        }
    }
    
    /**
     * Registers each component name with zeroed metrics. Callers of setComponentMetrics() must
     * pass exactly these names, because lookup uses case-sensitive equals().
     */
    private void initializeEvaluations() {
        // Already initialized by an earlier enable(); avoid duplicate entries
        if (!evaluations.isEmpty()) {
            return;
        }
        
        evaluations.add(new ComponentEvaluation("GeometryCompaction"));
        evaluations.add(new ComponentEvaluation("BetterChunkMeshing"));
        evaluations.add(new ComponentEvaluation("FoliageOptimization"));
        evaluations.add(new ComponentEvaluation("UploadPipelineImprovements"));
        evaluations.add(new ComponentEvaluation("ParticleBatching"));
        evaluations.add(new ComponentEvaluation("ParticleCulling"));
        evaluations.add(new ComponentEvaluation("SharedBuffers"));
        evaluations.add(new ComponentEvaluation("HeavyChunkSplit"));
        evaluations.add(new ComponentEvaluation("SimpleWorkerPool"));
        evaluations.add(new ComponentEvaluation("GPUStallReduction"));
        
        evaluations.add(new ComponentEvaluation("TransparentPassOptimization"));
        evaluations.add(new ComponentEvaluation("DrawCallMinimization"));
        evaluations.add(new ComponentEvaluation("GPUUploadLocality"));
        evaluations.add(new ComponentEvaluation("LeafCulling"));
        evaluations.add(new ComponentEvaluation("GrassClustering"));
        evaluations.add(new ComponentEvaluation("DistanceSimplification"));
        evaluations.add(new ComponentEvaluation("AlphaOverdrawReduction"));
        evaluations.add(new ComponentEvaluation("DeepParticleBatching"));
        evaluations.add(new ComponentEvaluation("SharedParticleBuffers"));
        evaluations.add(new ComponentEvaluation("ParticleDistanceCulling"));
        evaluations.add(new ComponentEvaluation("LightweightTransparentSorting"));
        
        evaluations.add(new ComponentEvaluation("QuadSimplification"));
        evaluations.add(new ComponentEvaluation("AnimationReduction"));
        evaluations.add(new ComponentEvaluation("AlphaSimplification"));
        evaluations.add(new ComponentEvaluation("ParticleMerging"));
        evaluations.add(new ComponentEvaluation("DistanceBasedQuality"));
        evaluations.add(new ComponentEvaluation("ParticleQualityPipeline"));
        
        evaluations.add(new ComponentEvaluation("JobCategories"));
        evaluations.add(new ComponentEvaluation("MainThreadProtection"));
        evaluations.add(new ComponentEvaluation("AffinityLite"));
        evaluations.add(new ComponentEvaluation("ComponentProfiler"));
        evaluations.add(new ComponentEvaluation("BenchmarkSuite"));
        evaluations.add(new ComponentEvaluation("EnableDisableMatrix"));
        evaluations.add(new ComponentEvaluation("DebugOverlay"));
        evaluations.add(new ComponentEvaluation("HotPathValidation"));
        
        evaluations.add(new ComponentEvaluation("ChunkRenderContext"));
        evaluations.add(new ComponentEvaluation("SharedVisibilitySystem"));
        evaluations.add(new ComponentEvaluation("SharedMemoryPools"));
        evaluations.add(new ComponentEvaluation("RenderDataPacking"));
        evaluations.add(new ComponentEvaluation("HotColdSplit"));
        evaluations.add(new ComponentEvaluation("GlobalTickReduction"));
        evaluations.add(new ComponentEvaluation("UnifiedTransparencyPipeline"));
        evaluations.add(new ComponentEvaluation("StateChangeMinimization"));
        evaluations.add(new ComponentEvaluation("V5Presets"));
        evaluations.add(new ComponentEvaluation("CriticalPathMap"));
        evaluations.add(new ComponentEvaluation("RuntimeDebugSplit"));
        evaluations.add(new ComponentEvaluation("SafeMode"));
        evaluations.add(new ComponentEvaluation("FrameStats"));
        
        evaluations.add(new ComponentEvaluation("SmoothGLDecisionEngine"));
        evaluations.add(new ComponentEvaluation("FrameBudgetController"));
        evaluations.add(new ComponentEvaluation("GeometryCacheV5"));
        evaluations.add(new ComponentEvaluation("PipelineTrace"));
    }
    
    /**
     * Ignored while disabled. Finds the entry whose name equals the argument, overwrites all four
     * metrics and re-scores it at once. An unknown name changes nothing and raises no error.
     */
    public void setComponentMetrics(String name, double cpuCostMs, double gpuSavedMs, double fpsGain, boolean reducesStutter) {
        if (!enabled) return;
        
        for (ComponentEvaluation eval : evaluations) {
            if (eval.name.equals(name)) {
                eval.cpuCostMs = cpuCostMs;
                eval.gpuSavedMs = gpuSavedMs;
                eval.fpsGain = fpsGain;
                eval.reducesStutter = reducesStutter;
                eval.evaluate();
                break;
            }
        }
    }
    
    /**
     * Re-scores every entry from its stored metrics. Entries never given metrics are scored from
     * zeros and stay kept as acceptable trade-offs.
     */
    public void runCleanup() {
        if (!enabled) return;
        
        for (ComponentEvaluation eval : evaluations) {
            eval.evaluate();
        }
        
        if (debugMode) {
            log("Cleanup evaluation complete");
        }
    }
    
    /**
     * Works whether or not the class is enabled. Returns a new list in registration order, which
     * is empty before the first enable().
     */
    public List<String> getComponentsToRemove() {
        List<String> toRemove = new ArrayList<>();
        for (ComponentEvaluation eval : evaluations) {
            if (eval.shouldRemove) {
                toRemove.add(eval.name);
            }
        }
        return toRemove;
    }
    
    /**
     * Complement of getComponentsToRemove(): shouldRemove is a single flag, so each registered
     * name appears in exactly one of the two lists.
     */
    public List<String> getComponentsToKeep() {
        List<String> toKeep = new ArrayList<>();
        for (ComponentEvaluation eval : evaluations) {
            if (!eval.shouldRemove) {
                toKeep.add(eval.name);
            }
        }
        return toKeep;
    }
    
    /**
     * Builds the text from the stored verdicts without re-evaluating, listing removals and then
     * keeps, each with its reason.
     */
    public String generateReport() {
        StringBuilder report = new StringBuilder();
        report.append("=== SmoothGL V5 Component Cleanup Report ===\n\n");
        
        report.append("--- COMPONENTS TO REMOVE ---\n");
        for (ComponentEvaluation eval : evaluations) {
            if (eval.shouldRemove) {
                report.append(String.format("%s: %s\n", eval.name, eval.reason));
            }
        }
        
        report.append("\n--- COMPONENTS TO KEEP ---\n");
        for (ComponentEvaluation eval : evaluations) {
            if (!eval.shouldRemove) {
                report.append(String.format("%s: %s\n", eval.name, eval.reason));
            }
        }
        
        // Both counts come from fresh scans of the list, so they add up to the number of
        // registered entries.
        report.append(String.format("\nSummary: %d to remove, %d to keep\n", 
            getComponentsToRemove().size(), getComponentsToKeep().size()));
        
        return report.toString();
    }
    
    private void log(String message) {
        System.out.println("[SmoothGL V5 Component Cleanup] " + message);
    }
}
