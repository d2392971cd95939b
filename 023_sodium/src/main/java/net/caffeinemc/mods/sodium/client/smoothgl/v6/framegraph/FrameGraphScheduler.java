/*
 * Rations chunk build work per frame across three counted categories: important rebuilds, initial
 * builds and ordinary rebuilds. beginFrame zeroes the counters, and each allowRebuildTask call
 * then takes one slot of its category until that category's cap is hit. Caps start from base
 * values set by setBudgets, and adaptToFrameTime scales them from a smoothed FPS. applyBudget
 * replaces the caps directly. While disabled, every task is allowed and adaptation is skipped.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v6.framegraph;

import net.caffeinemc.mods.sodium.client.smoothgl.v62.budget.BudgetSnapshot;

public final class FrameGraphScheduler {
    private static volatile FrameGraphScheduler instance;

    private boolean enabled = true;
    private int rebuildBudget = 48;
    private int initialBuildBudget = 32;
    private int importantRebuildBudget = 96;
    /**
     * Base caps that adaptation scales from; applyBudget leaves them untouched, so the next
     * adaptation pass overwrites caps it set.
     */
    private int baseRebuildBudget = 48;
    private int baseInitialBuildBudget = 32;
    private int baseImportantRebuildBudget = 96;

    private int frameRebuilds;
    private int frameInitialBuilds;
    private int frameImportantRebuilds;

    private long lastAdaptNs;
    private float smoothedFps;
    /**
     * Pressure state: -1 when smoothed FPS is low (halved caps), 1 when high (raised caps), 0 for
     * base caps.
     */
    private int pressureMode;

    private FrameGraphScheduler() {
    }

    public static FrameGraphScheduler getInstance() {
        FrameGraphScheduler local = instance;
        if (local == null) {
            synchronized (FrameGraphScheduler.class) {
                local = instance;
                if (local == null) {
                    local = new FrameGraphScheduler();
                    instance = local;
                }
            }
        }
        return local;
    }

    public void beginFrame() {
        this.frameRebuilds = 0;
        this.frameInitialBuilds = 0;
        this.frameImportantRebuilds = 0;
    }

    /**
     * Important is tested first, so a task that is both important and an initial build counts only
     * against the important cap.
     */
    public boolean allowRebuildTask(boolean important, boolean initialBuild) {
        if (!this.enabled) {
            return true;
        }

        if (important) {
            if (this.frameImportantRebuilds >= this.importantRebuildBudget) {
                return false;
            }
            this.frameImportantRebuilds++;
            return true;
        }

        if (initialBuild) {
            if (this.frameInitialBuilds >= this.initialBuildBudget) {
                return false;
            }
            this.frameInitialBuilds++;
            return true;
        }

        if (this.frameRebuilds >= this.rebuildBudget) {
            return false;
        }

        this.frameRebuilds++;
        return true;
    }

    public void setBudgets(int rebuildBudget, int initialBuildBudget, int importantRebuildBudget) {
        this.baseRebuildBudget = Math.max(1, rebuildBudget);
        this.baseInitialBuildBudget = Math.max(1, initialBuildBudget);
        this.baseImportantRebuildBudget = Math.max(1, importantRebuildBudget);

        this.rebuildBudget = this.baseRebuildBudget;
        this.initialBuildBudget = this.baseInitialBuildBudget;
        this.importantRebuildBudget = this.baseImportantRebuildBudget;
    }

    public void adaptToFrameTime(float averageFps, long nowNs) {
        if (!this.enabled) {
            return;
        }

        // Runs at most every 250 ms; the timestamp is stored before the FPS check, so a call with
        // non-positive FPS still uses up the window.
        if (nowNs - this.lastAdaptNs < 250_000_000L) {
            return;
        }
        this.lastAdaptNs = nowNs;

        if (averageFps <= 0.0f) {
            return;
        }

        if (this.smoothedFps <= 0.0f) {
            this.smoothedFps = averageFps;
        } else {
            // Exponential smoothing, e.g. smoothed 100 with input 60 gives 85 + 9 = 94.
            this.smoothedFps = this.smoothedFps * 0.85f + averageFps * 0.15f;
        }

        // The gaps 85 to 105 and 165 to 190 set no mode and keep the previous one, so FPS hovering
        // near a boundary does not flip budgets every pass.
        if (this.smoothedFps < 85.0f) {
            this.pressureMode = -1;
        } else if (this.smoothedFps > 190.0f) {
            this.pressureMode = 1;
        } else if (this.smoothedFps > 105.0f && this.smoothedFps < 165.0f) {
            this.pressureMode = 0;
        }

        if (this.pressureMode < 0) {
            // Halved with floors, e.g. base 48 gives 24; a base of 10 gives the floor 8.
            this.rebuildBudget = Math.max(8, this.baseRebuildBudget / 2);
            this.initialBuildBudget = Math.max(6, this.baseInitialBuildBudget / 2);
            this.importantRebuildBudget = Math.max(24, this.baseImportantRebuildBudget / 2);
        } else if (this.pressureMode > 0) {
            // Raised by half with ceilings, e.g. base 48 gives 72, while base 80 gives 120, capped
            // to 96.
            this.rebuildBudget = Math.min(96, this.baseRebuildBudget + (this.baseRebuildBudget / 2));
            this.initialBuildBudget = Math.min(64, this.baseInitialBuildBudget + (this.baseInitialBuildBudget / 2));
            this.importantRebuildBudget = Math.min(160, this.baseImportantRebuildBudget + (this.baseImportantRebuildBudget / 2));
        } else {
            this.rebuildBudget = this.baseRebuildBudget;
            this.initialBuildBudget = this.baseInitialBuildBudget;
            this.importantRebuildBudget = this.baseImportantRebuildBudget;
        }
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void applyBudget(BudgetSnapshot snapshot) {
        if (snapshot == null) {
            return;
        }
        // Each cap is clamped to at least 1 so no category is ever fully blocked.
        this.rebuildBudget = Math.max(1, snapshot.rebuildsPerFrame());
        this.initialBuildBudget = Math.max(1, snapshot.initialBuildsPerFrame());
        this.importantRebuildBudget = Math.max(1, snapshot.importantRebuildsPerFrame());
    }
}
