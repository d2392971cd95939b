/*
 * Checks the rule and budget logic on shared instances. A 22 ms frame with 0.9 as the GPU load
 * argument must pick minimal transparency, limited uploads and simplified foliage. It must also
 * cut the particle budget to 0.25 ms and the geometry budget to 2.0 ms. The heavy-load fast split
 * must fit its five shares in 16.68 ms and keep geometry under 7 ms.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v5.brain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class RuleEngineTest {

    @Test
    void SG_J45_slowFrameUnderGpuLoadDegradesAndShrinksBudgets() {
        FrameContext context = FrameContext.getInstance();
        context.enable();
        // Each object here comes from getInstance, so every state group the rules might read is
        // set explicitly after the reset.
        context.reset();
        context.setFrameTime(22f);
        context.setGPUState(false, 0.9f, 0);
        context.setMemoryState(0, 1000, 0f);
        context.setChunkState(0, 0, 0, false);
        context.setJoinState(false, 0, false);
        DecisionTable table = DecisionTable.getInstance();
        table.enable();
        DecisionTable.RenderActions actions = table.evaluateRules(context.getState());
        assertEquals(DecisionTable.RenderActions.TransparencyQuality.MINIMAL, actions.transparencyQuality);
        assertEquals(DecisionTable.RenderActions.UploadRate.LIMITED, actions.uploadRate);
        assertEquals(DecisionTable.RenderActions.FoliageQuality.SIMPLIFIED, actions.foliageQuality);
        FrameBudgetSolver solver = FrameBudgetSolver.getInstance();
        solver.enable();
        FrameBudgetSolver.BudgetAllocation budget = solver.solveBudget(context.getState());
        assertEquals(0.25f, budget.particleBudgetMs);
        assertEquals(2.0f, budget.geometryBudgetMs);
    }

    @Test
    void SG_J45_heavyLoadSplitFitsTheFrameBudgetAndShrinks() {
        FastBudgetSolver solver = FastBudgetSolver.getInstance();
        solver.enable();
        FastBudgetSolver.BudgetSplit split = solver.solveBudget(true);
        // The sum of all five shares is checked, not each share alone, so any split within the
        // total passes.
        assertTrue(split.particleBudgetMs + split.uploadBudgetMs + split.foliageBudgetMs
            + split.transparencyBudgetMs + split.geometryBudgetMs <= 16.68f);
        assertTrue(split.geometryBudgetMs < 7.0f);
    }
}
