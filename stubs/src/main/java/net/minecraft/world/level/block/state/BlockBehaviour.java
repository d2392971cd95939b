// Stand-in for the game's block behaviour base: block settings and the per-state queries the game asks a block.
package net.minecraft.world.level.block.state;

import java.util.Map;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public abstract class BlockBehaviour {
    protected final Properties properties;
    protected final boolean hasCollision;

    protected BlockBehaviour(Properties properties) {
        // No id is required here; the game's block constructor fails when setId was never called
        // on its properties.
        this.properties = properties;
        this.hasCollision = properties.hasCollision;
    }

    public Properties properties() { return properties; }

    public float defaultDestroyTime() { return properties.destroyTime; }

    /** A full cube; air has no shape (rays and outlines pass through it). */
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos) { return properties.air ? Shapes.empty() : Shapes.block(); }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return hasCollision ? getShape(state, level, pos) : Shapes.empty();
    }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    protected boolean canBeReplaced(BlockState state, BlockPlaceContext ctx) {
        return properties.replaceable && (ctx.getItemInHand().isEmpty() || ctx.getItemInHand().getItem() != ((Block) this).asItem());
    }

    protected FluidState getFluidState(BlockState state) { return Fluids.EMPTY.defaultFluidState(); }

    protected BlockState rotate(BlockState state, Rotation rotation) { return state; }

    protected BlockState mirror(BlockState state, Mirror mirror) { return state; }

    protected MenuProvider getMenuProvider(BlockState state, Level level, BlockPos pos) { return null; }

    /** A use with the held item on this block: TRY_WITH_EMPTY_HAND hands it on to the use without an item. */
    protected net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, BlockState state, Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** A use of this block itself (a click that changes its state); PASS where it takes none. */
    protected net.minecraft.world.InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, net.minecraft.world.phys.BlockHitResult hit) {
        return net.minecraft.world.InteractionResult.PASS;
    }

    /** A click cycles the property of a state the player may change (the game's clicked blocks). */
    protected static net.minecraft.world.InteractionResult cycle(BlockState state, Level level, BlockPos pos,
            net.minecraft.world.entity.player.Player player, Property<?> property) {
        if (!player.getAbilities().mayBuild) return net.minecraft.world.InteractionResult.PASS;
        level.setBlock(pos, cycled(state, property), Block.UPDATE_ALL);
        return net.minecraft.world.InteractionResult.SUCCESS;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static BlockState cycled(BlockState state, Property property) { return state.cycle(property); }

    public static class Properties {
        boolean hasCollision = true;
        boolean replaceable;
        boolean air;
        boolean requiresCorrectTool;
        boolean occludes = true;
        boolean ignitedByLava;
        float destroyTime;
        float explosionResistance;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        ResourceKey<Block> id;

        public static Properties of() { return new Properties(); }

        public static Properties ofFullCopy(BlockBehaviour b) {
            Properties p = new Properties(), o = b.properties;
            p.hasCollision = o.hasCollision;
            p.replaceable = o.replaceable;
            p.air = o.air;
            p.requiresCorrectTool = o.requiresCorrectTool;
            p.occludes = o.occludes;
            p.ignitedByLava = o.ignitedByLava;
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            p.lightEmission = o.lightEmission;
            return p;
        }

        public Properties noCollision() { hasCollision = false; occludes = false; return this; }

        public Properties noOcclusion() { occludes = false; return this; }

        public Properties replaceable() { replaceable = true; return this; }

        public Properties air() { air = true; return this; }

        public Properties requiresCorrectToolForDrops() { requiresCorrectTool = true; return this; }

        public Properties ignitedByLava() { ignitedByLava = true; return this; }

        public Properties strength(float destroy, float resist) { destroyTime = destroy; explosionResistance = resist; return this; }

        public Properties strength(float both) { return strength(both, both); }

        public Properties instabreak() { return strength(0f); }

        public Properties lightLevel(ToIntFunction<BlockState> f) { lightEmission = f; return this; }

        public Properties setId(ResourceKey<Block> key) { id = key; return this; }
    }

    /** The queries of one block state, answered by its block. */
    public abstract static class BlockStateBase extends StateHolder<Block, BlockState> {
        protected BlockStateBase(Block owner, Map<Property<?>, Comparable<?>> values) { super(owner, values); }

        private BlockState self() { return (BlockState) this; }

        public Block getBlock() { return owner; }

        public boolean is(Block block) { return owner == block; }

        public boolean is(TagKey<Block> tag) { return owner.builtInRegistryHolder() != null && owner.builtInRegistryHolder().is(tag); }

        public boolean is(Holder<Block> holder) { return holder.value() == owner; }

        public boolean isAir() { return owner.properties.air; }

        public boolean canBeReplaced() { return owner.properties.replaceable; }

        public boolean canBeReplaced(BlockPlaceContext ctx) { return owner.canBeReplaced(self(), ctx); }

        /** Whether a flowing fluid washes this state away: a replaceable or non-solid one. */
        public boolean canBeReplaced(net.minecraft.world.level.material.Fluid fluid) { return canBeReplaced() || !isSolid(); }

        public FluidState getFluidState() { return owner.getFluidState(self()); }

        public boolean liquid() { return !getFluidState().isEmpty() && owner instanceof net.minecraft.world.level.block.LiquidBlock; }

        public VoxelShape getShape(BlockGetter level, BlockPos pos) { return owner.getShape(self(), level, pos); }

        public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(self(), level, pos); }

        public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return Block.isShapeFullBlock(getCollisionShape(level, pos)); }

        public boolean blocksMotion() { return owner.hasCollision && !isAir(); }

        /**
         * This is decided from flags only; the game also requires the collision shape to be large
         * enough, so a thin or small colliding block counts as solid here but not in the game.
         */
        public boolean isSolid() { return owner.hasCollision && !isAir() && !canBeReplaced(); }

        public boolean isSolidRender() { return owner.properties.occludes && Block.isShapeFullBlock(getShape(null, BlockPos.ZERO)); }

        public boolean canOcclude() { return owner.properties.occludes; }

        /** The shape this state shows on a face for culling: its outline shape when it occludes, else none. */
        public VoxelShape getFaceOcclusionShape(net.minecraft.core.Direction face) {
            // The whole outline shape is given for every face, where the game gives only the part
            // of the occlusion shape lying on that face.
            return canOcclude() ? getShape(null, BlockPos.ZERO) : net.minecraft.world.phys.shapes.Shapes.empty();
        }

        /** Whether a face towards this neighbour is hidden without a shape test (same translucent block, as glass). */
        public boolean skipRendering(BlockState neighbour, net.minecraft.core.Direction face) {
            // Every non-occluding block hides faces against itself here; in the game the base
            // behaviour hides none, and only blocks such as glass override it to do so.
            return !canOcclude() && neighbour.getBlock() == owner;
        }

        /** Light lost through this state: all of it through a full opaque block, one level through liquids, else none. */
        public int getLightDampening() { return isSolidRender() ? 15 : getFluidState().isEmpty() ? 0 : 1; }

        public boolean ignitedByLava() { return owner.properties.ignitedByLava; }

        public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(self(), level, pos); }

        public BlockState rotate(Rotation rotation) { return owner.rotate(self(), rotation); }

        public BlockState mirror(Mirror mirror) { return owner.mirror(self(), mirror); }

        public MenuProvider getMenuProvider(Level level, BlockPos pos) { return owner.getMenuProvider(self(), level, pos); }

        public net.minecraft.world.InteractionResult useItemOn(net.minecraft.world.item.ItemStack stack, Level level,
                net.minecraft.world.entity.player.Player player, net.minecraft.world.InteractionHand hand, net.minecraft.world.phys.BlockHitResult hit) {
            return owner.useItemOn(stack, self(), level, hit.getBlockPos(), player, hand, hit);
        }

        public net.minecraft.world.InteractionResult useWithoutItem(Level level, net.minecraft.world.entity.player.Player player,
                net.minecraft.world.phys.BlockHitResult hit) {
            return owner.useWithoutItem(self(), level, hit.getBlockPos(), player, hit);
        }

        public float getDestroySpeed(BlockGetter level, BlockPos pos) { return owner.properties.destroyTime; }

        public boolean requiresCorrectToolForDrops() {
            return owner.properties.requiresCorrectTool || net.minecraft.world.item.component.Tool.needsTool(self());
        }

        /** The fraction of the block broken per tick by this player's held item (1 or more breaks it at once). */
        public float getDestroyProgress(net.minecraft.world.entity.player.Player player, BlockGetter level, BlockPos pos) {
            float hardness = getDestroySpeed(level, pos);
            if (hardness < 0) return 0f;
            if (hardness == 0) return 1f;
            var held = player.getMainHandItem();
            // Here the held item alone picks the divisor, while the game uses 30 whenever the
            // block needs no tool. For example, dirt (hardness 0.5) broken by hand gives 1 / 0.5 /
            // 100 = 0.02 per tick here, against about 0.067 in the game.
            int divisor = held.isCorrectToolForDrops(self()) ? 30 : 100;
            // Only the item's own speed is used; the game's player speed also applies efficiency,
            // haste and mining fatigue, and slows mining under water or off the ground.
            return held.getDestroySpeed(self()) / hardness / divisor;
        }

        public boolean hasBlockEntity() { return owner instanceof EntityBlock; }

        public int getLightEmission() { return owner.properties.lightEmission.applyAsInt(self()); }
    }
}
