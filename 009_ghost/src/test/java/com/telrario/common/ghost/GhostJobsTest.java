package com.telrario.common.ghost;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderPass;
import com.mojang.blaze3d.vertex.PoseStack;
import com.telrario.common.ghost.neoforge.GhostNeoForge;
import com.telrario.common.render.LevelFrame;
import com.telrario.common.render.WorldStages;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.SubmitNodeStorage;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ghost sources drawn through the telrario_ghost start and the world stages it hooks (TR-J41, TR-J42). */
class GhostJobsTest {
    static LevelFrame frame;

    static final IEventBus MOD_BUS = BusBuilder.builder().build();

    @BeforeAll
    static void start() {
        Minecraft.getInstance().level = new ClientLevel();
        new GhostNeoForge(MOD_BUS);
        LevelRenderState state = new LevelRenderState();
        state.cameraRenderState.pos = new Vec3(0.5, 66, 0.5);
        state.cameraRenderState.cullFrustum = new Frustum();
        frame = new LevelFrame(Minecraft.getInstance().levelRenderer, state, new PoseStack(), new SubmitNodeStorage());
    }

    static GhostSource ghost(String id, BlockState state) {
        return new BlockListGhost(id, BlockPos.ZERO, List.of(new BlockPos(2, 64, 3)), List.of(state), GhostStyle.of(60));
    }

    @Test
    void TR_J41_providersAreCollectedEachFrameUnlessMuted() {
        AtomicBoolean muted = new AtomicBoolean();
        Ghosts.provider("j41", () -> List.of(ghost("a", Blocks.STONE.defaultBlockState())));
        Ghosts.mute("j41", muted::get);
        WorldStages.fire(WorldStages.Stage.COLLECT_SUBMITS, frame);
        assertEquals(List.of("a"), Ghosts.frame.stream().filter(o -> o.owner().equals("j41")).map(o -> o.source().id()).toList());

        muted.set(true);
        WorldStages.fire(WorldStages.Stage.COLLECT_SUBMITS, frame);
        assertTrue(Ghosts.frame.stream().noneMatch(o -> o.owner().equals("j41")));
        Ghosts.release("j41");
    }

    @Test
    void TR_J45_wrappedCollectorScalesAlphaAndDropsShadows() {
        int[] seen = {0, 0};
        SubmitNodeCollector delegate = new SubmitNodeCollector() {
            @Override
            public void submitBlockModel(PoseStack pose, RenderType rt, List<BlockStateModelPart> parts, int[] tints, int light, int overlay, int color) {
                seen[0] = color;
            }

            @Override
            public void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces) {
                seen[1]++;
            }
        };
        SubmitNodeCollector ghosted = GhostCollectors.wrap(delegate, 128);
        ghosted.submitBlockModel(new PoseStack(), RenderTypes.cutoutMovingBlock(), List.of(), new int[0], 0xF000F0, 0, 0xFF112233);
        ghosted.submitShadow(new PoseStack(), 1f, List.of());
        assertEquals(0x80112233, seen[0]);
        assertEquals(0, seen[1]);
    }

    @Test
    void TR_J42_aGhostIsBakedUploadedAndDrawnBeforeTranslucents() throws InterruptedException {
        List<GhostSource> water = List.of(ghost("water", Blocks.WATER.defaultBlockState()));
        Ghosts.provider("j42", () -> water);
        int before = RenderPass.draws;
        frames(() -> RenderPass.draws > before);
        Ghosts.release("j42");
        assertTrue(RenderPass.draws > before, "no ghost draw reached a render pass");
    }

    @Test
    void TR_J48_resourceReloadDropsTheBakedGhosts() throws InterruptedException {
        List<GhostSource> lava = List.of(ghost("lava", Blocks.LAVA.defaultBlockState()));
        Ghosts.provider("j48", () -> lava);
        frames(() -> GhostRenderer.ready("lava"));
        assertTrue(GhostRenderer.ready("lava"));
        MOD_BUS.post(new AddClientReloadListenersEvent());
        Ghosts.release("j48");
        assertFalse(GhostRenderer.ready("lava"));
    }

    /** Runs frames (collect, then draw) until the condition holds, for at most three seconds. */
    static void frames(BooleanSupplier until) throws InterruptedException {
        for (int i = 0; i < 300 && !until.getAsBoolean(); i++) {
            WorldStages.fire(WorldStages.Stage.COLLECT_SUBMITS, frame);
            WorldStages.fire(WorldStages.Stage.BEFORE_TRANSLUCENT, frame);
            Thread.sleep(10);
        }
    }
}
