// Stand-in for the game's block-entity render dispatcher: a plain renderer (it extracts the position and state and draws
// nothing) for each registered kind of block entity that the game draws with a renderer of its own.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;

public class BlockEntityRenderDispatcher {
    public final Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = new HashMap<>();

    /** The game's block-entity kinds drawn by a renderer (the others are drawn with their block's model alone). */
    private static final String[] RENDERED = {"chest", "trapped_chest", "ender_chest", "sign", "hanging_sign", "banner", "skull",
        "shulker_box", "bed", "campfire", "decorated_pot", "copper_golem_statue", "shelf", "lectern", "bell", "enchanting_table",
        "beacon", "conduit", "end_portal", "end_gateway", "mob_spawner", "trial_spawner", "vault", "piston", "brushable_block",
        "structure_block", "test_instance_block"};

    public BlockEntityRenderDispatcher() {
        for (String id : RENDERED) {
            BlockEntityType<?> type = net.minecraft.core.registries.BuiltInRegistries.BLOCK_ENTITY_TYPE.getValue(net.minecraft.resources.Identifier.withDefaultNamespace(id));
            if (type != null) renderers.put(type, new BlockEntityRenderer<BlockEntity, BlockEntityRenderState>() {
                @Override
                public BlockEntityRenderState createRenderState() { return new BlockEntityRenderState(); }

                @Override
                public void submit(BlockEntityRenderState state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {}
            });
        }
    }

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E be) {
        return (BlockEntityRenderer<E, S>) renderers.get(be.getType());
    }

    /**
     * No visibility or range check is made here, and the camera position passed on is zero; the
     * game's dispatcher returns null for block entities that its renderer would not draw from the
     * camera.
     */
    public <E extends BlockEntity> BlockEntityRenderState tryExtractRenderState(E be, float partialTick, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderer<E, BlockEntityRenderState> r = getRenderer(be);
        if (r == null) return null;
        BlockEntityRenderState s = r.createRenderState();
        r.extractRenderState(be, s, partialTick, Vec3.ZERO, crumbling);
        return s;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S extends BlockEntityRenderState> void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        BlockEntityRenderer r = renderers.get(state.blockEntityType);
        if (r != null && state.blockState != null) r.submit(state, pose, collector, camera);
    }
}
