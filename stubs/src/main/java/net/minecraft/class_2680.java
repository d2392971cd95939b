// Stand-in for a block state (BlockState) under intermediary names: the flags the renderer asks of it; one per Mojang-named block (of).
package net.minecraft;

public class class_2680 {
    final class_2248 block;
    private final boolean air, blockEntity, opaqueFullCube;
    private final class_2464 renderType;
    private final class_3610 fluid;
    int rawId = -1;
    /** The Mojang-named state it was made for (of), or null. */
    net.minecraft.world.level.block.state.BlockState source;

    public class_2680(class_2248 block, boolean air, boolean blockEntity, boolean opaqueFullCube, class_2464 renderType, class_3610 fluid) {
        this.block = block;
        this.air = air;
        this.blockEntity = blockEntity;
        this.opaqueFullCube = opaqueFullCube;
        this.renderType = renderType;
        this.fluid = fluid;
    }

    private static final java.util.Map<net.minecraft.world.level.block.Block, class_2680> OF = new java.util.HashMap<>();

    /** The state under intermediary names of a Mojang-named block (one per block), as both sides of the start share one world. */
    public static synchronized class_2680 of(net.minecraft.world.level.block.state.BlockState state) {
        return OF.computeIfAbsent(state.getBlock(), b -> {
            class_2680 s = new class_2680(new class_2248(), state.isAir(), state.hasBlockEntity(),
                state.isSolidRender(), state.isAir() || state.liquid() ? class_2464.field_11455 : class_2464.field_11458,
                state.getFluidState().isEmpty() ? class_3610.EMPTY : class_3610.FLUID);
            s.source = state;
            return class_2248.register(s);
        });
    }

    public class_2248 method_26204() { return this.block; }
    public boolean method_26215() { return this.air; }
    public boolean method_31709() { return this.blockEntity; }
    public boolean method_26216() { return this.opaqueFullCube; }
    public class_2464 method_26217() { return this.renderType; }
    public class_3610 method_26227() { return this.fluid; }
    /** Whether its drops need a tool (the Mojang-named state's). */
    public boolean method_29291() { return source != null && source.requiresCorrectToolForDrops(); }
    /** Its outline shape at a position: empty for air, the full cube for any other state. */
    public net.minecraft.class_265 method_26218(net.minecraft.class_638 a0, net.minecraft.class_2338 a1) { return new net.minecraft.class_265(air ? null : new class_238(0, 0, 0, 1, 1, 1)); }


}
