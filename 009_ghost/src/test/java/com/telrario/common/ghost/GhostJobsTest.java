/*
 * Tests the ghost module against the client classes on the test classpath, sharing one client
 * level, one mod bus and one LevelFrame that start sets up once. Most tests drive the module the
 * way a frame would: they register a provider with Ghosts, fire COLLECT_SUBMITS and
 * BEFORE_TRANSLUCENT through WorldStages, and read back Ghosts.frame, RenderPass.draws or
 * GhostRenderer.ready. Each of these releases its owner afterwards so later tests don't collect
 * its sources. The others exercise single pieces: the collector wrapper, fluid face winding, GUI
 * previews, the scene renderer, the after-composite path under a shader pack, preview lighting and
 * the reload drop. Tests that wait on baking poll for at most 300 rounds of 10 ms.
 */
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
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.client.event.AddClientReloadListenersEvent;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Ghost sources drawn through the telrario_ghost start and the world stages it hooks (TR-J41, TR-J42). */
class GhostJobsTest {
    /**
     * Shared by every test here and by GhostRenderer261Test's child process, which calls start
     * itself before using frames.
     */
    static LevelFrame frame;

    /**
     * GhostNeoForge registers its listeners on this bus, and the reload test posts
     * AddClientReloadListenersEvent to it.
     */
    static final IEventBus MOD_BUS = BusBuilder.builder().build();

    @BeforeAll
    static void start() {
        Minecraft.getInstance().level = new ClientLevel();
        new GhostNeoForge(MOD_BUS);
        LevelRenderState state = new LevelRenderState();
        // Puts the camera a few blocks from the block at (2, 64, 3) that ghost() places, and gives
        // the frame a frustum to cull against.
        state.cameraRenderState.pos = new Vec3(0.5, 66, 0.5);
        state.cameraRenderState.cullFrustum = new Frustum();
        frame = new LevelFrame(Minecraft.getInstance().levelRenderer, state, new PoseStack(), new SubmitNodeStorage());
    }

    static GhostSource ghost(String id, BlockState state) {
        // A single block at (2, 64, 3) with origin BlockPos.ZERO, so each test source has one
        // block and one id.
        return new BlockListGhost(id, BlockPos.ZERO, List.of(new BlockPos(2, 64, 3)), List.of(state), GhostStyle.of(60));
    }

    @Test
    void TR_J41_providersAreCollectedEachFrameUnlessMuted() {
        AtomicBoolean muted = new AtomicBoolean();
        Ghosts.provider("j41", () -> List.of(ghost("a", Blocks.STONE.defaultBlockState())));
        // The mute predicate is read on each collect, so flipping the flag drops this owner's
        // sources on the next frame without registering again.
        Ghosts.mute("j41", muted::get);
        WorldStages.fire(WorldStages.Stage.COLLECT_SUBMITS, frame);
        // Filtering by owner keeps sources from other tests' providers out of the comparison.
        assertEquals(List.of("a"), Ghosts.frame.stream().filter(o -> o.owner().equals("j41")).map(o -> o.source().id()).toList());

        muted.set(true);
        WorldStages.fire(WorldStages.Stage.COLLECT_SUBMITS, frame);
        assertTrue(Ghosts.frame.stream().noneMatch(o -> o.owner().equals("j41")));
        Ghosts.release("j41");
    }

    @Test
    void TR_J45_wrappedCollectorScalesAlphaAndDropsShadows() {
        // Slot 0 keeps the last colour passed on, slot 1 counts shadows that reach the delegate.
        int[] seen = {0, 0};
        RenderType[] drawnWith = {null};
        SubmitNodeCollector delegate = new SubmitNodeCollector() {
            @Override
            public void submitBlockModel(PoseStack pose, RenderType rt, List<BlockStateModelPart> parts, int[] tints, int light, int overlay, int color) {
                seen[0] = color;
                drawnWith[0] = rt;
            }

            @Override
            public void submitShadow(PoseStack pose, float radius, List<EntityRenderState.ShadowPiece> pieces) {
                seen[1]++;
            }
        };
        // With alpha 128, the colour 0xFF112233 should reach the delegate as 0x80112233, keeping
        // its RGB, and the entity_cutout type should become entity_translucent on the same
        // texture.
        SubmitNodeCollector ghosted = GhostCollectors.wrap(delegate, 128);
        RenderType chest = new RenderType("entity_cutout", Identifier.withDefaultNamespace("textures/entity/chest/normal.png"));
        ghosted.submitBlockModel(new PoseStack(), chest, List.of(), new int[0], 0xF000F0, 0, 0xFF112233);
        ghosted.submitShadow(new PoseStack(), 1f, List.of());
        assertEquals(0x80112233, seen[0]);
        assertEquals("entity_translucent minecraft:textures/entity/chest/normal.png", drawnWith[0].name());
        // No shadow got past the wrapper.
        assertEquals(0, seen[1]);
    }

    @Test
    void TR_J42_aGhostIsBakedUploadedAndDrawnBeforeTranslucents() throws InterruptedException {
        List<GhostSource> water = List.of(ghost("water", Blocks.WATER.defaultBlockState()));
        Ghosts.provider("j42", () -> water);
        // Compared against the count before, since earlier tests may already have drawn.
        int before = RenderPass.draws;
        frames(() -> RenderPass.draws > before);
        Ghosts.release("j42");
        assertTrue(RenderPass.draws > before, "no ghost draw reached a render pass");
    }

    /** TR-J42: each fluid face winds counter-clockwise seen from the side its normal points to, so culled pipelines keep it. */
    @Test
    void TR_J42_fluidFacesWindTowardTheirNormals() {
        for (FluidShape.Face f : FluidShape.faces(new float[] {1, 1, 1, 1}, new float[2], 0x3F, 0f, 1, 0, 0, 1)) {
            float[] v = f.v();
            float ax = v[5] - v[0], ay = v[6] - v[1], az = v[7] - v[2], bx = v[10] - v[0], by = v[11] - v[1], bz = v[12] - v[2];
            // Edges run from vertex 0 to vertices 1 and 2, whose positions sit at strides of five
            // floats; their cross product dotted with the face normal is positive only when the
            // face winds counter-clockwise seen from the normal's side.
            float facing = (ay * bz - az * by) * f.nx() + (az * bx - ax * bz) * f.ny() + (ax * by - ay * bx) * f.nz();
            assertTrue(facing > 0, "face with normal " + f.nx() + " " + f.ny() + " " + f.nz() + " winds away from it");
        }
    }

    @Test
    void TR_J43_guiPreviewBakesAndSubmitsTheSource() throws InterruptedException {
        GhostSource src = ghost("preview", Blocks.WATER.defaultBlockState());
        SubmitNodeStorage gui = new SubmitNodeStorage();
        // At most 300 submits 10 ms apart, about three seconds for the bake to finish.
        for (int i = 0; i < 300 && !GhostPreview.complete(src); i++) {
            GhostPreview.submit(src, gui, 255, new Matrix4f());
            Thread.sleep(10);
        }
        assertTrue(GhostPreview.complete(src));
        // A submit after completion, so the size check sees the finished geometry.
        GhostPreview.submit(src, gui, 255, new Matrix4f());
        assertTrue(gui.size() > 0, "nothing was submitted");
        assertEquals(1f, GhostPreview.progress(src), 1e-6);
    }

    @Test
    void TR_J44_sceneRendererFramesItsLayersAndFills() {
        GhostSource water = ghost("scene", Blocks.WATER.defaultBlockState());
        var fill = new GhostScene.Fill(new Vector3f(0, 0, 0), new Vector3f(1, 0, 0), new Vector3f(1, 0, 1), new Vector3f(0, 0, 1), 0x8000FF00);
        var scene = new GhostScene.Scene(List.of(new GhostScene.Layer(water, 200, true)), List.of(fill), List.of(), 45, 30, new float[] {0, 0, 0, 3, 2, 4});
        SubmitNodeStorage gui = new SubmitNodeStorage();
        // try-with-resources closes the renderer after its one prepare call.
        try (var renderer = GhostScene.renderer()) {
            renderer.prepare(new GhostScene.State(0, 0, 120, 80, null, scene), gui);
        }
        assertTrue(GhostScene.supported());
        assertTrue(gui.size() > 0, "the scene submitted nothing");
        assertTrue(GhostScene.view(scene, 120, 80) != null);
        var below = new GhostScene.Scene(List.of(), List.of(), List.of(), 45, -30, new float[] {0, 0, 0, 3, 2, 4});
        // below shares the bounds but has no layers and -30 in place of 30; the fit of both views
        // must agree within 1e-4.
        assertEquals(GhostScene.fit(GhostScene.view(scene, 120, 80)), GhostScene.fit(GhostScene.view(below, 120, 80)), 1e-4, "seen from below, the scene fits as from above");
    }

    /** TR-J46: under a shader pack, entity ghosts go to their own storage and are drawn after the composite (TR-F7). */
    @Test
    void TR_J46_underAShaderPackEntityGhostsAreDrawnAfterTheComposite() throws Exception {
        // A host reporting true makes the module treat a shader pack as active, so entity ghosts
        // go to their own storage.
        com.telrario.common.render.WorldRender.shaderPackHost("j46", () -> true);
        com.mojang.blaze3d.systems.RenderSystem.setProjectionMatrix(new com.mojang.blaze3d.buffers.GpuBufferSlice(null, 0, 64), null);
        WorldStages.fire(WorldStages.Stage.COLLECT_SUBMITS, frame);
        // Under the shader pack the target is a separate storage, not frame.submits(), as the
        // final assert also checks.
        SubmitNodeStorage own = (SubmitNodeStorage) GhostSubmits.target(frame.submits());
        // One entry gives the storage something that must be drained.
        own.submitCustomGeometry(new PoseStack(), null, (pose, vc) -> {});
        WorldStages.fire(WorldStages.Stage.BEFORE_TRANSLUCENT, frame);
        // At the end of the level the after-composite draw should empty own; size 0 and no pending
        // submits show it ran.
        com.telrario.common.render.WorldRender.endOfLevel();
        com.telrario.common.render.WorldRender.release("j46");
        assertTrue(own != frame.submits() && own.size() == 0, "the ghosts were not drawn");
        assertFalse(GhostSubmits.pending());
    }

    @Test
    void TR_J47_previewLightIsDarkerUnderARoofAndLitByEmission() {
        // A 5x4x5 box with an opaque roof at y=3 over all but the x=4 column; a glowing cell sits at (0, 0, 0).
        PreviewLight light = PreviewLight.compute(5, 4, 5, new PreviewLight.Cells() {
            @Override
            public int opacity(int x, int y, int z) { return y == 3 && x < 4 ? 15 : 0; }

            @Override
            public int emission(int x, int y, int z) { return x == 0 && y == 0 && z == 0 ? 15 : 0; }
        });
        int open = light.corner(4, 0, 2, 0, 1, 0, 0.5f, 1f, 0.5f);
        int roofed = light.corner(2, 0, 2, 0, 1, 0, 0.5f, 1f, 0.5f);
        int nearGlow = light.corner(1, 0, 0, 0, 1, 0, 0.5f, 1f, 0.5f);
        // The roof covers x below 4, so the corner at x=4 must be brighter than the one at x=2;
        // the corner at (1, 0, 0) neighbours the glowing cell and must beat the roofed one.
        assertTrue(roofed < open, roofed + " under the roof, " + open + " in the open");
        assertTrue(nearGlow > roofed, nearGlow + " beside the glow, " + roofed + " under the roof");
    }

    @Test
    void TR_J48_resourceReloadDropsTheBakedGhosts() throws InterruptedException {
        List<GhostSource> lava = List.of(ghost("lava", Blocks.LAVA.defaultBlockState()));
        Ghosts.provider("j48", () -> lava);
        frames(() -> GhostRenderer.ready("lava"));
        assertTrue(GhostRenderer.ready("lava"));
        // The listener GhostNeoForge registered on the mod bus should drop the baked lava, so
        // ready turns false without another frame.
        MOD_BUS.post(new AddClientReloadListenersEvent());
        Ghosts.release("j48");
        assertFalse(GhostRenderer.ready("lava"));
    }

    /** Runs frames (collect, then draw) until the condition holds, for at most three seconds. */
    static void frames(BooleanSupplier until) throws InterruptedException {
        // Returns without failing when the 300 rounds run out; the caller's own assert then
        // reports the timeout.
        for (int i = 0; i < 300 && !until.getAsBoolean(); i++) {
            WorldStages.fire(WorldStages.Stage.COLLECT_SUBMITS, frame);
            WorldStages.fire(WorldStages.Stage.BEFORE_TRANSLUCENT, frame);
            Thread.sleep(10);
        }
    }
}
