/*
 * Checks the pure decision functions of the assist jobs with plain values and no game state: the
 * next cauldron action, which reason keeps a block from being dug, how placement hints are packed
 * into numbers, the reach learner's probe bookkeeping, and how region hints show by distance. Each
 * case feeds hand-built records and compares the returned enum or number.
 */
package com.brivezo.client.assist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.brivezo.client.assist.CauldronPlan.Act;
import com.brivezo.client.assist.CauldronPlan.Carried;
import com.brivezo.client.assist.CauldronPlan.Kind;
import com.brivezo.client.assist.CauldronPlan.State;
import com.brivezo.client.assist.DigSafety.Liquid;
import com.brivezo.client.assist.DigSafety.Verdict;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

/** The pure rules under the assist jobs. */
class AssistRulesTest {

    @Test
    @DisplayName("BA-J31: a cauldron is emptied of other contents first, then filled by bucket or bottle")
    void cauldronSteps() {
        // All six carried flags are set, so the choices below depend on the cauldron states alone.
        Carried all = new Carried(true, true, true, true, true, true);
        // Going from lava level 3 to water level 3, the cauldron must be emptied by bucket before
        // any filling.
        assertEquals(Act.EMPTY_BUCKET, CauldronPlan.next(new State(Kind.LAVA, 3), new State(Kind.WATER, 3), all));
        assertEquals(Act.WATER_BUCKET, CauldronPlan.next(State.EMPTY, new State(Kind.WATER, 3), all));
        // Going down from water 3 to water 1 is expected by glass bottle, not by bucket.
        assertEquals(Act.GLASS_BOTTLE, CauldronPlan.next(new State(Kind.WATER, 3), new State(Kind.WATER, 1), all));
        // Only the first and third items are carried; filling an empty cauldron toward water 1
        // still starts with a water bucket.
        Carried bucketAndGlass = new Carried(true, false, true, false, false, false);
        assertEquals(Act.WATER_BUCKET, CauldronPlan.next(State.EMPTY, new State(Kind.WATER, 1), bucketAndGlass));
        // Snow in either the current or the wanted state yields no action, which is null.
        assertNull(CauldronPlan.next(new State(Kind.SNOW, 2), State.EMPTY, all));
        assertNull(CauldronPlan.next(State.EMPTY, new State(Kind.SNOW, 2), all));
    }

    @Test
    @DisplayName("BA-J47: the first reason to keep a block wins, and creative skips the tool checks")
    void digVerdicts() {
        Liquid[] none = DigSafety.noLiquids();
        // Both keep flags are on; cell() sets under, precious, ore, liquids, goes and creative and
        // fixes the other Cell fields.
        DigSafety.Keep keep = new DigSafety.Keep(true, true);
        // Standing-on and ore are both true here and UNDER_YOU wins, which pins the order of the
        // checks.
        assertEquals(Verdict.UNDER_YOU, DigSafety.judge(cell(true, false, true, none, new boolean[6], false), keep));
        assertEquals(Verdict.ORE, DigSafety.judge(cell(false, false, true, none, new boolean[6], false), keep));
        // With the first keep flag off and creative on, an ore cell gives DIG.
        assertEquals(Verdict.DIG, DigSafety.judge(cell(false, false, true, none, new boolean[6], true), new DigSafety.Keep(false, true)));
        Liquid[] lavaBelow = DigSafety.noLiquids();
        // Lava in the neighbour below, indexed by DigSafety.DOWN.
        lavaBelow[DigSafety.DOWN] = Liquid.LAVA;
        boolean[] goes = new boolean[6];
        // With no true entry in goes, lava below keeps the block as LAVA; setting goes at DOWN
        // turns it into NEEDS_TOOL, and creative turns that into DIG.
        assertEquals(Verdict.LAVA, DigSafety.judge(cell(false, false, false, lavaBelow, goes, false), keep));
        goes[DigSafety.DOWN] = true;
        assertEquals(Verdict.NEEDS_TOOL, DigSafety.judge(cell(false, false, false, lavaBelow, goes, false), keep));
        assertEquals(Verdict.DIG, DigSafety.judge(cell(false, false, false, lavaBelow, goes, true), keep));
    }

    @Test
    @DisplayName("BA-J39: Servux/Carpet hints pack the face and property indices into the hit position")
    void accuratePlacementEncoding() {
        assertEquals(148, AccuratePlacement.v3(2, java.util.List.of(new AccuratePlacement.Prop(1, 4), new AccuratePlacement.Prop(2, 3))));
        // The call repeats Prop(1, 2) and still expects 6, that is 1 << 1 | 1 << 2, so a repeated
        // property adds nothing.
        assertEquals(1 << 1 | 1 << 2, AccuratePlacement.v3(-1, java.util.List.of(new AccuratePlacement.Prop(1, 2), new AccuratePlacement.Prop(0, 1), new AccuratePlacement.Prop(1, 2))));
        // The expected x is written as its sum, 10 + 2.5 + 2 * 17 = 46.5, for block x 10 with the
        // flag set.
        assertEquals(10 + 2.5 + 2 * 17, AccuratePlacement.hitX(10, AccuratePlacement.v2(1, 1), true));
    }

    @Test
    @DisplayName("BA-J41: printer reach grows by landed probes, and a kick during a probe caps it for good")
    void reachLearning() {
        ReachLearner r = new ReachLearner();
        // A new learner allows 0.25; once a 0.25 probe is sent, allowed drops to 0.0 until the
        // answer comes.
        assertEquals(0.25, r.allowed());
        assertEquals(true, r.sent(0.25));
        assertEquals(0.0, r.allowed());
        // A landed 0.25 answer sets good to 0.25; a 0.5 probe followed by a disconnect then sets
        // the kick ceiling to 0.5.
        r.answered(0.25, true, true, true);
        assertEquals(0.25, r.good());
        assertEquals(true, r.sent(0.5));
        assertEquals(true, r.disconnected());
        assertEquals(0.5, r.kickCeiling());
        // A new session allows 0.25 again, and two unlanded 0.2 answers set the ceiling to 0.2 and
        // bring good back to 0.0.
        r.newSession();
        assertEquals(0.25, r.allowed());
        r.answered(0.2, false, false, true);
        r.answered(0.2, false, false, true);
        assertEquals(0.2, r.ceiling());
        assertEquals(0.0, r.good(), 1e-9);
    }

    @Test
    @DisplayName("BA-J59: region hints show through walls near it, in the world farther out, and none far away")
    void hintReach() {
        // With the other arguments unchanged, a first argument of 3.5 gives 0.5 and 3.0 gives 0.0,
        // so 3.0 is the edge for these bounds.
        assertEquals(0.5, HintRules.outside(3.5, 1, 1, 0, 0, 0, 2, 2, 2));
        assertEquals(0.0, HintRules.outside(3.0, 1, 1, 0, 0, 0, 2, 2, 2));
        // 32.0 is still IN_WORLD while 32.5 is NONE, so the outer limit includes 32.
        assertEquals(HintRules.Look.XRAY, HintRules.look(8.0));
        assertEquals(HintRules.Look.IN_WORLD, HintRules.look(32.0));
        assertEquals(HintRules.Look.NONE, HintRules.look(32.5));
        // moves takes squared distances: from 20 to 15 it is true, from 20 to 17 false, and from 5
        // to 3 true.
        assertEquals(true, HintRules.moves(20 * 20, 15 * 15));
        assertEquals(false, HintRules.moves(20 * 20, 17 * 17));
        assertEquals(true, HintRules.moves(5 * 5, 3 * 3));
    }

    /**
     * Fills the six tested Cell fields and fixes the other nine to falses, Liquid.NONE and a
     * single true.
     */
    private static DigSafety.Cell cell(boolean under, boolean precious, boolean ore, Liquid[] liquids, boolean[] goes, boolean creative) {
        return new DigSafety.Cell(under, false, precious, ore, false, liquids, goes, Liquid.NONE,
                false, false, false, false, true, false, creative);
    }
}
