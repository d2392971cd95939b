/*
 * Paces GPU upload work by holding a queue of pending megabytes and handing out a per-frame budget
 * from it. It also tracks a running batch size against a fixed limit and keeps an exponentially
 * smoothed record of the amount granted per frame. Callers add to the queue with queueUpload and
 * ask getUploadBudget during a frame, which removes the grant from the queue and records it. They
 * call update once per frame to fold that grant into the smoothed rate and zero the frame
 * counters. While disabled, the budget is unlimited and both batching and locality are refused.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.kernel;

/**
 * ============================================================================
 * SmoothGL - Upload Kernel
 * Controls GPU upload pacing, budgeting, batching and locality.
 * ============================================================================
 */
public class UploadKernel {
    
    // ========================================================================
    // SINGLETON
    // ========================================================================
    
    private static volatile UploadKernel instance;
    
    // ========================================================================
    // UPLOAD STATE
    // ========================================================================
    
    private boolean enabled = false;
    private final boolean debugMode = true;
    
    // Upload budgeting
    private static final float DEFAULT_UPLOAD_BUDGET_MB = 6.0f;
    /**
     * Upper cap on a single grant; the setter stores any value, and the 4 MB floor in
     * getUploadBudget still applies.
     */
    private float uploadBudgetMB = DEFAULT_UPLOAD_BUDGET_MB;
    /**
     * Overwritten by each getUploadBudget call with that grant, not summed, and read by update for
     * smoothing.
     */
    private float currentUploadMB = 0;
    /**
     * Pending megabytes: grows with queueUpload, shrinks with each grant, and is clamped at zero
     * after a grant.
     */
    private float queuedUploadMB = 0;
    
    // Batch control
    private static final int BATCH_SIZE = 1024;
    /**
     * Sum of sizes passed to addToBatch this frame, compared with BATCH_SIZE by shouldBatch.
     */
    private int currentBatchSize = 0;
    
    // Upload locality sorting
    private boolean localityEnabled = true;
    /**
     * Distances strictly below 100.0 qualify for locality; 100.0 itself does not.
     */
    private static final float LOCALITY_THRESHOLD = 100.0f;
    
    // Smoothing buffer
    private float smoothedUploadRate = 0.0f;
    /**
     * Each update keeps 80% of the previous smoothed rate and adds 20% of the frame's grant:
     * starting from 0 with 6 MB grants, the rate goes to 1.2, then 2.16.
     */
    private static final float SMOOTHING_FACTOR = 0.2f;
    
    // ========================================================================
    // INITIALIZATION
    // ========================================================================
    
    public static UploadKernel getInstance() {
        // Double-checked locking: one volatile read into a local, then a locked recheck, so only
        // one instance is created.
        UploadKernel local = instance;
        if (local == null) {
            synchronized (UploadKernel.class) {
                local = instance;
                if (local == null) {
                    local = new UploadKernel();
                    instance = local;
                }
            }
        }
        return local;
    }
    
    // ========================================================================
    // LIFECYCLE MANAGEMENT
    // ========================================================================
    
    /**
     * Enable the upload kernel.
     */
    public void enable() {
        enabled = true;
        // Clears queue, counters and smoothed rate; the budget cap and locality flag stay.
        reset();
        log("V5 UploadKernel enabled (unified upload pipeline)");
    }
    
    /**
     * Disable the upload kernel.
     */
    public void disable() {
        enabled = false;
        log("V5 UploadKernel disabled");
    }
    
    /**
     * Update the upload kernel - called per frame.
     */
    public void update() {
        // While disabled, the smoothed rate and counters are frozen.
        if (!enabled) return;
        
        // Update smoothed upload rate
        smoothedUploadRate = smoothedUploadRate * (1.0f - SMOOTHING_FACTOR) + 
                            currentUploadMB * SMOOTHING_FACTOR;
        
        // Reset per-frame counters
        currentUploadMB = 0;
        // Zeroing must follow the smoothing step; the other order would fold 0 into the rate every
        // frame.
        currentBatchSize = 0;
    }
    
    // ========================================================================
    // UPLOAD BUDGETING
    // ========================================================================
    
    /**
     * Get upload budget for current frame.
     */
    public float getUploadBudget() {
        // Float.MAX_VALUE lets callers treat a disabled kernel as having no limit without a
        // separate check.
        if (!enabled) return Float.MAX_VALUE; // No limit when disabled
        
        // Compute optimal upload budget
        float budget = Math.min(uploadBudgetMB, queuedUploadMB);
        
        // Enforce a minimum per-frame budget
        budget = Math.max(budget, 4.0f);
        
        // Trace with the 6 MB cap: 10 MB queued grants 6 and leaves 4; 2 MB queued grants max(2,
        // 4) = 4; an empty queue still grants 4.
        currentUploadMB = budget;
        queuedUploadMB -= budget;
        // Needed because the 4 MB floor can exceed what was queued, as in the 2 MB case, which
        // would leave -2.
        if (queuedUploadMB < 0) queuedUploadMB = 0;
        
        return budget;
    }
    
    /**
     * Queue upload data.
     */
    public void queueUpload(float uploadMB) {
        if (!enabled) return;
        
        // Amounts are added as given; nothing is queued while disabled.
        queuedUploadMB += uploadMB;
    }
    
    // ========================================================================
    // BATCH CONTROL
    // ========================================================================
    
    /**
     * Check if batching should be used.
     */
    public boolean shouldBatch() {
        // Batching is allowed while the running size is under 1024; the size that crosses the
        // limit is still added, so a batch can end above 1024.
        return enabled && currentBatchSize < BATCH_SIZE;
    }
    
    /**
     * Add to current batch.
     */
    public void addToBatch(int size) {
        if (enabled) {
            // No check against BATCH_SIZE here; callers are expected to consult shouldBatch first.
            currentBatchSize += size;
        }
    }
    
    // ========================================================================
    // LOCALITY SORTING
    // ========================================================================
    
    /**
     * Check if locality should be applied.
     */
    public boolean shouldApplyLocality(float distance) {
        // All three conditions must hold for locality to apply.
        return enabled && localityEnabled && distance < LOCALITY_THRESHOLD;
    }
    
    // ========================================================================
    // GETTERS
    // ========================================================================
    
    public float getSmoothedUploadRate() {
        return smoothedUploadRate;
    }
    
    public float getUploadBudgetMB() {
        return uploadBudgetMB;
    }
    
    public void setUploadBudgetMB(float budgetMB) {
        // Stored as given and kept across reset.
        this.uploadBudgetMB = budgetMB;
    }
    
    public float getQueuedUploadMB() {
        // Reflects queueUpload additions minus grants, never negative after a grant.
        return queuedUploadMB;
    }
    
    /**
     * Reset upload state.
     */
    public void reset() {
        // Only runtime figures are cleared; uploadBudgetMB and localityEnabled keep their values.
        currentUploadMB = 0;
        queuedUploadMB = 0;
        currentBatchSize = 0;
        smoothedUploadRate = 0;
    }
    
    // ========================================================================
    // LOGGING
    // ========================================================================
    
    private void log(String message) {
        // Writes to standard output with a fixed tag; enable and disable call it unconditionally.
        System.out.println("[SmoothGL V5 UploadKernel] " + message);
    }
}
