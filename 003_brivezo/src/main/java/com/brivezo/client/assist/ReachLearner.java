package com.brivezo.client.assist;

/**
 * Learns how far a server lets placements reach. Places past the agreed
 * range go out as single probes; the server's answers and disconnects move
 * the learned range and the ceilings.
 *
 * <ul>
 * <li>{@link #good} - the farthest confirmed range, raised by any probe that
 *     lands.</li>
 * <li>{@link #probe} - a single outstanding test past good; no other probe is
 *     registered until it is answered or dropped.</li>
 * <li>{@link #ceiling} - where the server currently stands: dropped by a
 *     refusal and by a disconnect, and reset to {@link #kickCeiling} only by a
 *     new session.</li>
 * </ul>
 *
 * Lowering good after refusals inside the agreed range takes two strikes in a
 * row.
 */
final class ReachLearner {

    static final double STEP = 0.25;
    static final double VANILLA_MAX = 0.95;
    private static final int STRIKES = 2;

    private double good;
    private double ceiling = Double.POSITIVE_INFINITY;
    private double kickCeiling = Double.POSITIVE_INFINITY;
    private double probe = Double.NaN;
    private int strikes;

    ReachLearner() {
    }

    /** Seeds from memory: the learned agreed range and the remembered
     *  disconnect-kick distance. */
    ReachLearner(double good, double kickCeiling) {
        this.good = Math.max(0.0, Math.min(good, VANILLA_MAX));
        this.kickCeiling = kickCeiling > 0.0 ? kickCeiling : Double.POSITIVE_INFINITY;
        this.ceiling = this.kickCeiling;
        if (this.good >= this.kickCeiling) {
            this.good = Math.max(0.0, this.kickCeiling - STEP);
        }
    }

    double good() {
        return good;
    }

    /** The remembered/proven distance that kicks (+inf when none is known yet). */
    double kickCeiling() {
        return kickCeiling;
    }

    /** The settled ceiling the server currently expects, or +inf if unknown. */
    double ceiling() {
        return ceiling;
    }

    boolean probing() {
        return !Double.isNaN(probe);
    }

    /**
     * The farthest reach to attempt now: one step past {@link #good}, kept at
     * least a step below {@link #ceiling}. Returns {@code good} while probing
     * or when no step fits.
     */
    double allowed() {
        double go = Math.min(good + STEP, VANILLA_MAX);
        if (go > ceiling - STEP + 1e-9) {
            go = good;
        }
        return (probing() || go <= good) ? good : go;
    }

    /**
     * Registers an outgoing placement's claimed distance. Returns true if it
     * is a probe past {@link #good} (only one may be outstanding).
     */
    boolean sent(double claimed) {
        if (claimed <= good || probing()) {
            return false;
        }
        probe = claimed;
        return true;
    }

    /**
     * An answer came back for a placement at the claimed distance.
     *
     * @param wasProbe the placement was the outstanding probe
     * @param stuck    the block landed or matched (server reach >= claimed)
     * @param placing  the client meant a real place (not a pure block change)
     */
    void answered(double claimed, boolean wasProbe, boolean stuck, boolean placing) {
        if (wasProbe) {
            probe = Double.NaN;
        }
        if (stuck) {
            if (claimed > good) {
                good = Math.min(claimed, VANILLA_MAX);
            }
            if (claimed > 0.0) {
                strikes = 0;
            }
            return;
        }
        if (claimed <= 0.0 || !placing) {
            return;
        }
        if (wasProbe || claimed > good) {
            // A refused probe or a refusal past the agreed line: lower the ceiling right away.
            ceiling = Math.min(ceiling, claimed);
        } else if (++strikes >= STRIKES) {
            ceiling = Math.min(ceiling, claimed);
            good = Math.max(0.0, claimed - STEP);
            strikes = 0;
        }
    }

    /** The probe's answer window passed with no correction: forget the probe. */
    void unanswered() {
        probe = Double.NaN;
    }

    /**
     * A disconnect landed while a probe was outstanding: the probe's claimed
     * distance is taken as kickable and folded into {@link #kickCeiling};
     * {@link #good} drops below it if needed. Returns whether anything was
     * learned.
     */
    boolean disconnected() {
        if (!probing()) {
            return false;
        }
        kickCeiling = Math.min(kickCeiling, probe);
        ceiling = Math.min(ceiling, kickCeiling);
        if (good >= kickCeiling) {
            good = Math.max(0.0, kickCeiling - STEP);
        }
        probe = Double.NaN;
        return true;
    }

    /** Fresh connection: per-session uncertainty, never the learned range. */
    void newSession() {
        probe = Double.NaN;
        strikes = 0;
        ceiling = kickCeiling;
    }
}
