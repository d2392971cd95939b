// Stand-in for the game's frame renderer: holds the main render target, sized to the window.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.MainTarget;
import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final MainTarget mainTarget = new MainTarget(854, 480);

    public RenderTarget mainRenderTarget() { return mainTarget; }

    private final net.minecraft.client.Camera mainCamera = new net.minecraft.client.Camera();

    public net.minecraft.client.Camera mainCamera() { return mainCamera; }

    /** Where this renderer last put the camera (it follows the viewed entity while nothing else has placed it). */
    private net.minecraft.world.phys.Vec3 cameraAt = mainCamera.position();
    /** The crosshair target this renderer last found. */
    private net.minecraft.world.phys.HitResult picked;

    /**
     * Each client tick (and frame): the camera goes to the eye of the entity viewed from, and what the crosshair is on
     * is found along its look through the client's world within the player's block reach (a block hit, else a miss).
     */
    public void pick(float partialTick) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        net.minecraft.world.entity.Entity viewer = mc.getCameraEntity();
        if (viewer == null || mc.level == null) return;
        net.minecraft.world.phys.Vec3 eye = viewer.getEyePosition();
        if (mainCamera.position() == cameraAt) {
            mainCamera.set(eye, viewer.getViewXRot(partialTick), viewer.getViewYRot(partialTick));
            cameraAt = mainCamera.position();
        }
        // A target set by another hand (a test's entity) stays until it is cleared.
        if (mc.hitResult != null && mc.hitResult != picked) return;
        double reach = mc.player != null ? mc.player.blockInteractionRange() : 4.5;
        mc.hitResult = picked = mc.level.clip(new net.minecraft.world.level.ClipContext(eye, eye.add(viewer.getViewVector(partialTick).scale(reach)),
            net.minecraft.world.level.ClipContext.Block.OUTLINE, net.minecraft.world.level.ClipContext.Fluid.NONE, viewer));
        // an entity within the player's entity reach that the look meets before the block is the target instead
        double range = mc.player != null ? mc.player.entityInteractionRange() : 3.0, nearest = picked.getType() == net.minecraft.world.phys.HitResult.Type.MISS
            ? Double.MAX_VALUE : picked.getLocation().distanceToSqr(eye);
        net.minecraft.world.phys.Vec3 to = eye.add(viewer.getViewVector(partialTick).scale(range));
        for (net.minecraft.world.entity.Entity e : mc.level.entities) {
            if (e == viewer) continue;
            var at = e.getBoundingBox().clip(eye, to);
            if (at.isPresent() && at.get().distanceToSqr(eye) < nearest) {
                nearest = at.get().distanceToSqr(eye);
                mc.hitResult = picked = new net.minecraft.world.phys.EntityHitResult(e, at.get());
            }
        }
    }

    private final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();

    /** After the world, the first-person hands with their held items, while the camera is the player's eye and the GUI shows. */
    public void renderItemInHand(float partialTick) {
        net.minecraft.client.Minecraft mc = net.minecraft.client.Minecraft.getInstance();
        if (mc.player == null || mc.getCameraEntity() != mc.player || mc.options.hideGui) return;
        itemInHandRenderer.submitHandsWithItems(partialTick, new com.mojang.blaze3d.vertex.PoseStack(), new SubmitNodeStorage(), mc.player, 15728880);
    }

    private final com.mojang.blaze3d.platform.Lighting lighting = new com.mojang.blaze3d.platform.Lighting();

    public com.mojang.blaze3d.platform.Lighting lighting() { return lighting; }

    public com.mojang.blaze3d.platform.Lighting getLighting() { return lighting; }

    private final net.minecraft.client.renderer.feature.FeatureRenderDispatcher featureRenderDispatcher = new net.minecraft.client.renderer.feature.FeatureRenderDispatcher();

    public net.minecraft.client.renderer.feature.FeatureRenderDispatcher getFeatureRenderDispatcher() { return featureRenderDispatcher; }

    /** 26.2: the frame's buffers live on the game renderer (the client's own). */
    public RenderBuffers renderBuffers() { return net.minecraft.client.Minecraft.getInstance().renderBuffers(); }

    private final net.minecraft.client.renderer.state.GameRenderState gameRenderState = new net.minecraft.client.renderer.state.GameRenderState();

    public net.minecraft.client.renderer.state.GameRenderState gameRenderState() { return gameRenderState; }

    public net.minecraft.client.renderer.state.GameRenderState getGameRenderState() { return gameRenderState; }
}
