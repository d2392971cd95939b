package com.telrario.common.edit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * A placement in flight. Subclasses do the work; this holds the common state the
 * UI and history need to share.
 */
public abstract class EditJob {

    /**
     * These fields are volatile, so a reader on another thread sees the latest value.
     */
    protected volatile int done;
    protected volatile int total;
    protected volatile int changed;
    protected volatile int skipped;
    protected volatile boolean finished;
    protected volatile boolean cancelled;
    protected volatile String error;
    protected volatile String note;
    protected volatile int entitiesPlaced;
    protected volatile int entitiesSkipped;
    protected volatile String entityNote;

    /** Do a bounded amount of placement work for this tick. */
    public abstract void tick(Minecraft mc);

    /** Stop as soon as is safe and record final counts. Leaves applied work in place. */
    public abstract void cancel();

    /** Whether {@link #undoJob} can reverse this job. */
    public boolean undoable() {
        return true;
    }

    /** Build the job that reverses this one, or null if nothing needed doing. */
    public abstract EditJob undoJob();

    public int done() {
        return done;
    }

    public int total() {
        return total;
    }

    public int changed() {
        return changed;
    }

    public int skipped() {
        return skipped;
    }

    public boolean finished() {
        return finished;
    }

    public boolean cancelled() {
        return cancelled;
    }

    public String error() {
        return error;
    }

    public String note() {
        return note;
    }

    public int entitiesPlaced() {
        return entitiesPlaced;
    }

    public int entitiesSkipped() {
        return entitiesSkipped;
    }

    public String entityNote() {
        return entityNote;
    }

    /** Records that entities were part of the copy but were not re-placed. */
    EditJob entitiesNotPlaced(EditPlan plan, String reasonKey) {
        // With no entities, nothing is recorded and any earlier note is kept.
        int n = plan.entities().size();
        if (n > 0) {
            entitiesSkipped = n;
            entityNote = Component.translatable(reasonKey, n).getString();
        }
        // Returns this so it can be chained onto a new job.
        return this;
    }

    /** Fraction in {@code 0..1}. Finished jobs with nothing to do read as complete, not 0/0. */
    public float progress() {
        // With total 0, a finished job reads 1 and an unfinished one reads 0.
        if (total <= 0) {
            return finished ? 1f : 0f;
        }
        // Capped, so done past total still reads 1.
        return Math.min(1f, (float) done / (float) total);
    }

    protected void fail(String why) {
        // A failure after finishing is ignored, so the first error stays.
        if (finished) {
            return;
        }
        this.error = why;
        this.finished = true;
    }
}
