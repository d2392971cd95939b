// Stand-in for the game's block-entity render dispatcher: no renderers are registered, so nothing is extracted or drawn.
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

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity, S extends BlockEntityRenderState> BlockEntityRenderer<E, S> getRenderer(E be) {
        return (BlockEntityRenderer<E, S>) renderers.get(be.getType());
    }

    public <E extends BlockEntity> BlockEntityRenderState tryExtractRenderState(E be, float partialTick, ModelFeatureRenderer.CrumblingOverlay crumbling) {
        BlockEntityRenderer<E, BlockEntityRenderState> r = getRenderer(be);
        if (r == null) return null;
        BlockEntityRenderState s = r.createRenderState();
        r.extractRenderState(be, s, partialTick, Vec3.ZERO, crumbling);
        return s;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <S extends BlockEntityRenderState> void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        for (BlockEntityRenderer r : renderers.values()) {
            if (state.blockState != null) {
                r.submit(state, pose, collector, camera);
                return;
            }
        }
    }
}
