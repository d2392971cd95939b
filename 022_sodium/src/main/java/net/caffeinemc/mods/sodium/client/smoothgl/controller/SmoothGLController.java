package net.caffeinemc.mods.sodium.client.smoothgl.controller;

import net.caffeinemc.mods.sodium.client.smoothgl.config.SmoothGLConfig;
import net.caffeinemc.mods.sodium.client.smoothgl.stability.StabilityLayer;

/**
 * SmoothGLController - Rendering Policy
 *
 * Split into two parts:
 * 1. PolicyEngine: Decides WHAT mode to use (Sodium vs V2)
 * 2. ExecutionProxy: Executes HOW to do it (flags, parameters)
 */
public class SmoothGLController {

    private static SmoothGLController instance;

    private final PolicyEngine policyEngine = new PolicyEngine();
    private final ExecutionProxy executionProxy = new ExecutionProxy();

    /**
     * Created lazily on first use. The null check is not synchronized.
     */
    public static SmoothGLController getInstance() {
        if (instance == null) {
            instance = new SmoothGLController();
        }
        return instance;
    }

    /**
     * Update the execution proxy.
     * Called once per frame.
     */
    public void update(long currentTime) {
        // Touches only ExecutionProxy. Policy decisions, including ADAPTIVE tuning, run only when
        // updatePolicy is called.
        executionProxy.update(currentTime);
    }

    /**
     * Update PolicyEngine (lower frequency ~250ms).
     */
    public void updatePolicy(long currentTime) {
        policyEngine.update(currentTime);
    }

    /**
     * Get current rendering mode (from ExecutionProxy).
     */
    public RenderMode getRenderMode() {
        return executionProxy.getRenderMode();
    }

    /**
     * Set rendering mode (via PolicyEngine).
     */
    public void setRenderMode(RenderMode mode, long currentTime) {
        // The request can be ignored silently. PolicyEngine.setRenderMode rejects it when the
        // stability layer freezes changes, when confidence is below 0.5, or within 5 s of the last
        // change.
        policyEngine.setRenderMode(mode, currentTime);
    }

    /**
     * Should use upload batching? (from ExecutionProxy).
     */
    public boolean useUploadBatching() {
        return executionProxy.useUploadBatching();
    }

    /**
     * Should use Priority V2? (from ExecutionProxy).
     */
    public boolean usePriorityV2() {
        return executionProxy.usePriorityV2();
    }

    /**
     * Get blending ratio (from ExecutionProxy).
     */
    public float getBlendingRatio() {
        return executionProxy.getBlendingRatio();
    }

    /**
     * Get current scene state.
     */
    public SceneState getSceneState() {
        return policyEngine.getSceneState();
    }

    /**
     * Reset controller state.
     */
    public void reset() {
        policyEngine.reset();
        executionProxy.reset();
    }

    /**
     * Rendering modes.
     */
    public enum RenderMode {
        SODIUM_DEFAULT,
        SODIUM_SAFE,
        SMOOTHGL_V2,
        HYBRID,
        ADAPTIVE         // Automatic mode selection
    }

    /**
     * Scene state tracked by PolicyEngine.
     */
    public static class SceneState {
        private float cameraVelocity = 0.0f;
        private float stabilityScore = 1.0f;
        private float gpuPressure = 0.0f;
        private float frameTimeVariance = 0.0f;
        private long lastUpdateTime = 0;

        /**
         * Gathers nothing, so the getters keep their initial values: velocity 0, stability 1.0,
         * pressure 0, variance 0.
         */
        public void update(long currentTime) {
            // No metrics are gathered yet
        }

        public float getCameraVelocity() {
            return cameraVelocity;
        }

        public float getStabilityScore() {
            return stabilityScore;
        }

        public float getGpuPressure() {
            return gpuPressure;
        }

        public float getFrameTimeVariance() {
            return frameTimeVariance;
        }
    }

    /**
     * PolicyEngine - Lower frequency decision agent (~250ms).
     * Decides WHAT to do based on scene analysis.
     */
    private static class PolicyEngine {
        private SceneState sceneState;
        private RenderMode currentRenderMode;
        private long lastModeChangeTime;
        private long lastPolicyUpdateTime;
        private boolean autoTuning;

        // Safety cooldown
        private static final long MODE_STABILITY_DURATION = 5_000_000_000L; // 5 seconds

        // Update frequency (~250ms)
        private static final long POLICY_UPDATE_INTERVAL = 250_000_000L;

        private PolicyEngine() {
            this.sceneState = new SceneState();
            this.currentRenderMode = RenderMode.SODIUM_DEFAULT;
            this.lastModeChangeTime = 0;
            this.lastPolicyUpdateTime = 0;
        }

        public void update(long currentTime) {
            // Lower frequency policy update
            if (currentTime - lastPolicyUpdateTime < POLICY_UPDATE_INTERVAL) {
                return;
            }
            lastPolicyUpdateTime = currentTime;

            // Update scene analysis
            sceneState.update(currentTime);

            // Decide render mode
            if (currentRenderMode == RenderMode.ADAPTIVE) {
                autoTuning = true;
                autoTuneRenderMode(currentTime);
                autoTuning = false;
            }
        }

        /**
         * Checks are ordered, so high variance wins over GPU pressure. With SceneState's initial
         * values this always requests SMOOTHGL_V2.
         */
        private void autoTuneRenderMode(long currentTime) {
            // High variance -> Safe mode (stability first)
            if (sceneState.getFrameTimeVariance() > 0.5f) {
                setRenderMode(RenderMode.SODIUM_SAFE, currentTime);
                return;
            }

            // High GPU pressure -> Hybrid (blend approaches)
            if (sceneState.getGpuPressure() > 0.7f) {
                setRenderMode(RenderMode.HYBRID, currentTime);
                return;
            }

            // High stability -> V2
            if (sceneState.getStabilityScore() > 0.8f) {
                setRenderMode(RenderMode.SMOOTHGL_V2, currentTime);
                return;
            }

            // Otherwise: Hybrid
            setRenderMode(RenderMode.HYBRID, currentTime);
        }

        /**
         * Three gates apply in order: stability freeze, confidence, then cooldown. A rejected
         * request leaves every field unchanged and is not retried.
         */
        public void setRenderMode(RenderMode mode, long currentTime) {
            if (autoTuning && mode == ExecutionProxy.cachedRenderMode) {
                return; // Auto-tuner choice already applied
            }

            // Stability Layer check (hard freeze)
            StabilityLayer stability = StabilityLayer.getInstance();
            if (!stability.isModeChangeAllowed(currentTime)) {
                return; // Frozen by stability check
            }

            // Confidence check
            if (stability.calculateConfidence() < 0.5f) {
                return; // Global confidence too low, freeze changes
            }

            // Cooldown between mode changes
            if (currentTime - lastModeChangeTime < MODE_STABILITY_DURATION) {
                return;
            }

            if (!autoTuning) {
                currentRenderMode = mode;
            }
            lastModeChangeTime = currentTime;

            // Record in stability layer
            stability.recordModeChange(currentTime);

            // Notify ExecutionProxy of mode change (cache sync)
            ExecutionProxy.syncMode(mode);
        }

        public SceneState getSceneState() {
            return sceneState;
        }

        /**
         * Does not notify ExecutionProxy. SmoothGLController.reset resets both.
         */
        public void reset() {
            currentRenderMode = RenderMode.SODIUM_DEFAULT;
            lastModeChangeTime = 0;
            lastPolicyUpdateTime = 0;
            sceneState = new SceneState();
        }
    }

    /**
     * ExecutionProxy - Per-frame execution.
     * Executes HOW to do what PolicyEngine decided.
     */
    private static class ExecutionProxy {
        // Cached values, synced from PolicyEngine
        private static volatile RenderMode cachedRenderMode = RenderMode.SODIUM_DEFAULT;
        /**
         * Static volatile fields, so per-frame readers see values written by syncMode without
         * locking.
         */
        private static volatile float cachedBlendingRatio = 0.6f;
        private static volatile boolean cachedUsePriorityV2 = false;
        private static volatile boolean cachedUseUploadBatching = false;

        public void update(long currentTime) {
            // Nothing to update per frame
        }

        public RenderMode getRenderMode() {
            return cachedRenderMode;
        }

        /**
         * Get Upload Batching flag.
         * Checks both PolicyEngine recommendation AND SmoothGLConfig settings.
         */
        public boolean useUploadBatching() {
            // Rule 1: If Config explicitly enables Batching, FORCE TRUE.
            SmoothGLConfig config = SmoothGLConfig.getInstance();
            // The config can only force batching on. syncMode always stores false here, so in
            // practice batching follows the config alone.
            if (config.uploadBatchingEnabled) {
                return true;
            }
            // Rule 2: Otherwise, obey PolicyEngine's decision.
            return cachedUseUploadBatching;
        }

        /**
         * Should use Priority V2? (from cached PolicyEngine state).
         */
        public boolean usePriorityV2() {
            // Rule 1: If Config explicitly enables V2, FORCE TRUE.
            SmoothGLConfig config = SmoothGLConfig.getInstance();
            // A true config flag masks the policy value. The field default is true, so the policy
            // value is used only after it is turned off.
            if (config.priorityCalculatorV2Enabled) {
                return true;
            }
            // Rule 2: Otherwise, strictly follow PolicyEngine's recommendation
            return cachedUsePriorityV2;
        }

        public float getBlendingRatio() {
            SmoothGLConfig config = SmoothGLConfig.getInstance();
            // A positive configured weight overrides the cached value
            if (config.priorityV2SodiumWeight > 0.0f) {
                return config.priorityV2SodiumWeight;
            }
            // Otherwise, use the policy-derived value
            return cachedBlendingRatio;
        }

        /**
         * Sync cached values from policy decision (called by PolicyEngine).
         */
        private static void syncMode(RenderMode mode) {
            cachedRenderMode = mode;

            // ADAPTIVE shares the SMOOTHGL_V2 values. The blending ratio is 0.6 for V2, 0.7 for
            // HYBRID and 1.0 for the Sodium modes.
            switch (mode) {
                case SMOOTHGL_V2:
                case ADAPTIVE:
                    cachedUsePriorityV2 = true;
                    cachedBlendingRatio = 0.6f;
                    cachedUseUploadBatching = false;
                    break;
                case HYBRID:
                    cachedUsePriorityV2 = true;
                    cachedBlendingRatio = 0.7f;
                    cachedUseUploadBatching = false;
                    break;
                case SODIUM_DEFAULT:
                case SODIUM_SAFE:
                default:
                    cachedUsePriorityV2 = false;
                    cachedBlendingRatio = 1.0f;
                    cachedUseUploadBatching = false;
                    break;
            }
        }

        public void reset() {
            cachedRenderMode = RenderMode.SODIUM_DEFAULT;
            // Restores 0.6 with mode SODIUM_DEFAULT, whereas syncMode would store 1.0 for that
            // mode.
            cachedBlendingRatio = 0.6f;
            cachedUsePriorityV2 = false;
            cachedUseUploadBatching = false;
        }
    }
}
