// Stand-in for the game's flowing fluid (water, lava): a source and a flowing form with levels 1..8.
package net.minecraft.world.level.material;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Both getSource(boolean) and getFlowing ignore falling, unlike the game, where fluid states carry
 * a falling flag that also adds 8 to the legacy block level.
 */
public class FlowingFluid extends Fluid {
    private final boolean source;
    private final String name;
    private FlowingFluid sourceForm, flowingForm;

    FlowingFluid(String name, boolean source) {
        this.name = name;
        this.source = source;
    }

    static void pair(FlowingFluid src, FlowingFluid flow) {
        src.sourceForm = flow.sourceForm = src;
        src.flowingForm = flow.flowingForm = flow;
    }

    public Fluid getSource() { return sourceForm; }

    public Fluid getFlowing() { return flowingForm; }

    public FluidState getSource(boolean falling) { return new FluidState(sourceForm, 8, true); }

    public FluidState getFlowing(int amount, boolean falling) { return new FluidState(flowingForm, amount, false); }

    @Override
    public FluidState defaultFluidState() { return source ? new FluidState(this, 8, true) : new FluidState(this, 7, false); }

    @Override
    public boolean isSame(Fluid other) { return other == sourceForm || other == flowingForm; }

    /** Whether two sources make a new one here: water does, lava does not. */
    protected boolean canConvertToSource(net.minecraft.server.level.ServerLevel level) { return "water".equals(name); }

    @Override
    public Item getBucket() {
        return "water".equals(name) ? net.minecraft.world.item.Items.WATER_BUCKET : net.minecraft.world.item.Items.LAVA_BUCKET;
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        Block b = "water".equals(name) ? net.minecraft.world.level.block.Blocks.WATER : net.minecraft.world.level.block.Blocks.LAVA;
        return b.defaultBlockState().setValue(LiquidBlock.LEVEL, state.isSource() ? 0 : 8 - state.getAmount());
    }
}
