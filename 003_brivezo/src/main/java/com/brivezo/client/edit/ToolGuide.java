package com.brivezo.client.edit;

import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Teaches a tool by showing the next missing fact. Each tool is a short
 * chain of steps, and the one to show is a function of the held tool, what
 * the player has done, and what the current frame shows.
 *
 * <p>{@link Did}s are the player's own actions, reported via {@link #did};
 * {@link Need}s are what the current frame shows. The first step whose
 * action is not yet done and whose need the frame meets is shown; when none
 * is, nothing is shown.
 */
public final class ToolGuide {
    /** The player's own actions. */
    public enum Did { BOX_MADE, SIDE_WHEELED, CORNER_PICKED, BOX_DRAGGED, CORNER_WHEELED, MAGIC_TAKEN,
            MAGIC_MODE, MAGIC_OUT, SAVE_OPENED, DROPPED, PUSHED, BROUGHT, MOVED, TURNED, PIVOT,
            ALIGNED, PASTE_OPENED }

    /** What the current frame shows, i.e. the state a step waits for. */
    public enum Need { ANY, NO_FIRST_CORNER, FIRST_CORNER, BOX, BOX_DONE, CORNER, NOT_HOVERING, HOVERING, MAGIC_PICKED,
            BUILD }

    /** Where a step's hint stands: at the ray, at a box element, or on the build. */
    public enum Anchor { AIM, FIRST_CORNER, AIMED_SIDE, BOX_CORNER, HOVER, BUILD, GIZMO_ARROW, GIZMO_RING }

    public record Step(String tool, String key, Anchor anchor, Did done, Need need) {
        /** The step's translation key. */
        public String text() {
            return "buildprint.editor.guide." + tool + "." + key;
        }
    }

    /** Which step of how many, for the progress mark. */
    public record Shown(Step step, int number, int of) {
    }

    /**
     * Order within each list decides which step shows first. Steps that share an action, like
     * select's first and second, are told apart only by their need.
     */
    private static final Map<String, List<Step>> STEPS = Map.of(
            "select", List.of(
                    new Step("select", "first", Anchor.AIM, Did.BOX_MADE, Need.NO_FIRST_CORNER),
                    new Step("select", "second", Anchor.FIRST_CORNER, Did.BOX_MADE, Need.FIRST_CORNER),
                    new Step("select", "side", Anchor.AIMED_SIDE, Did.SIDE_WHEELED, Need.BOX_DONE)),
            "magic", List.of(
                    new Step("magic", "look", Anchor.AIM, Did.MAGIC_TAKEN, Need.NOT_HOVERING),
                    new Step("magic", "click", Anchor.HOVER, Did.MAGIC_TAKEN, Need.HOVERING),
                    new Step("magic", "mode", Anchor.HOVER, Did.MAGIC_MODE, Need.ANY),
                    new Step("magic", "out", Anchor.HOVER, Did.MAGIC_OUT, Need.MAGIC_PICKED)),
            "resize", List.of(
                    new Step("resize", "side", Anchor.AIMED_SIDE, Did.SIDE_WHEELED, Need.BOX_DONE),
                    new Step("resize", "corner", Anchor.BOX_CORNER, Did.CORNER_PICKED, Need.BOX_DONE),
                    new Step("resize", "arrow", Anchor.BOX_CORNER, Did.BOX_DRAGGED, Need.CORNER),
                    new Step("resize", "corner_wheel", Anchor.BOX_CORNER, Did.CORNER_WHEELED, Need.CORNER)),
            "save", List.of(
                    new Step("save", "click", Anchor.AIM, Did.SAVE_OPENED, Need.BOX)),
            "place", List.of(
                    new Step("place", "drop", Anchor.AIM, Did.DROPPED, Need.BUILD),
                    new Step("place", "push", Anchor.BUILD, Did.PUSHED, Need.BUILD),
                    new Step("place", "bring", Anchor.AIM, Did.BROUGHT, Need.BUILD)),
            "move", List.of(
                    new Step("move", "arrow", Anchor.GIZMO_ARROW, Did.MOVED, Need.BUILD),
                    new Step("move", "ring", Anchor.GIZMO_RING, Did.TURNED, Need.BUILD),
                    new Step("move", "pivot", Anchor.AIM, Did.PIVOT, Need.BUILD)),
            "auto_align", List.of(
                    new Step("auto_align", "find", Anchor.BUILD, Did.ALIGNED, Need.BUILD)),
            "paste", List.of(
                    new Step("paste", "click", Anchor.BUILD, Did.PASTE_OPENED, Need.BUILD)));

    /**
     * How long the hand must rest on a tool before its hint appears, so that
     * scrolling past a hotbar slot shows nothing.
     */
    static final long REST_MS = 400;

    private final Supplier<Set<String>> done;
    private final Runnable changed;
    private String tool;
    /** When the current tool was first seen; the hint waits until it rested. */
    private long heldSince;

    /** Every step of every tool. */
    static List<Step> allSteps() {
        // The order across tools follows Map.of iteration and is not fixed.
        return STEPS.values().stream().flatMap(Collection::stream).toList();
    }

    public ToolGuide(Supplier<Set<String>> done, Runnable changed) {
        this.done = done;
        this.changed = changed;
    }

    /** Reports an action the player made; only a new one runs {@code changed}. */
    public void did(Did what) {
        // The action is recorded in the set the supplier returns, so that set must be the live,
        // mutable store. A repeat is a no-op and runs nothing.
        if (done.get().add(what.name())) {
            changed.run();
        }
    }

    /**
     * This frame's hint: the first missing step of the held tool, given
     * what the frame {@code now} shows, or null when there is none.
     */
    public Shown frame(String held, Set<Need> now, long nowMs) {
        // Any change of held tool, including to null, restarts the rest timer.
        if (!Objects.equals(held, tool)) {
            tool = held;
            heldSince = nowMs;
        }
        // A tool first seen at 1000 ms shows its hint from 1400 ms on.
        if (tool == null || nowMs - heldSince < REST_MS) {
            return null;
        }
        return computeShown(tool, now);
    }

    /**
     * Skips the held tool's chain when a hint is showing: every step of it
     * becomes done. Returns whether anything was skipped.
     */
    public boolean skip(Set<Need> now) {
        // This uses computeShown directly, so it ignores the rest delay.
        if (tool == null || computeShown(tool, now) == null) {
            return false;
        }
        // Each newly done action runs changed once, and actions that are already done run nothing.
        for (Step s : STEPS.get(tool)) {
            did(s.done());
        }
        return true;
    }

    private Shown computeShown(String tool, Set<Need> now) {
        List<Step> steps = STEPS.get(tool);
        // A tool with no chain never shows a hint.
        if (steps == null) {
            return null;
        }
        Set<String> doneNow = done.get();
        List<Did> asks = steps.stream().map(Step::done).distinct().toList();
        for (Step s : steps) {
            if (!doneNow.contains(s.done().name()) && now.contains(s.need())) {
                // The number counts distinct actions, not steps. Select's "second" shows as 1 of 2
                // because "first" shares BOX_MADE.
                return new Shown(s, asks.indexOf(s.done()) + 1, asks.size());
            }
        }
        return null;
    }

    /** What the current frame shows, from the given state flags. */
    public static Set<Need> needs(boolean firstCorner, boolean box, boolean cornerPicked,
            boolean hovering, boolean magicPicked, boolean build) {
        // ANY is always present, along with exactly one of FIRST_CORNER or NO_FIRST_CORNER and one
        // of HOVERING or NOT_HOVERING.
        Set<Need> now = EnumSet.of(Need.ANY,
                firstCorner ? Need.FIRST_CORNER : Need.NO_FIRST_CORNER,
                hovering ? Need.HOVERING : Need.NOT_HOVERING);
        if (box) {
            now.add(Need.BOX);
        }
        // A box counts as done only while no new first corner is pending.
        if (box && !firstCorner) {
            now.add(Need.BOX_DONE);
        }
        if (cornerPicked) {
            now.add(Need.CORNER);
        }
        if (magicPicked) {
            now.add(Need.MAGIC_PICKED);
        }
        if (build) {
            now.add(Need.BUILD);
        }
        return now;
    }
}
