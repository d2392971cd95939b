/*
 * Renders the world a second time, from a point orbiting the predicted impact, into an offscreen
 * render target, and shows that image in a HUD window. capture() keeps all of its state in static
 * fields: the target, the texture registered as VIEW, the camera entity, previewCamera, the
 * capturing flag and the nextFrame throttle. It positions the entity and temporarily swaps the
 * client's render target, camera entity and the renderer's main camera. It runs the renderer, then
 * restores all three in finally. draw() only shows the image once capture() has created both
 * target and texture; until then it shows a hint.
 */
package com.velratro.module;

import com.velratro.gui.Gfx;
import com.velratro.mixin.GameRendererCameraAccessor;
import com.velratro.mixin.MinecraftAccessor;
import com.mojang.blaze3d.systems.RenderSystem;

/** A separate orbit view centered on the predicted impact point. */
public final class ImpactCamera extends HudModule {
    private static final net.minecraft.class_2960 VIEW =
        net.minecraft.class_2960.method_60655("velratro", "impact_camera");

    private static net.minecraft.class_6367 target;
    private static CameraTexture texture;
    private static net.minecraft.class_1531 camera;
    private static final net.minecraft.class_4184 previewCamera = new net.minecraft.class_4184();
    private static boolean capturing;
    private static long nextFrame;

    @Override
    public void migrate(com.google.gson.JsonObject root) {
        // Nothing to migrate.
    }

    public ImpactCamera() {
        super("impactcamera", "Impact Camera", "Окно 3D-камеры предполагаемого места попадания",
            "eye", 0.72, 0.08);
        // Starts enabled, always on and hidden, with the module background turned off; the window
        // draws its own frame in draw().
        enabled = true;
        alwaysOn = true;
        hidden = true;
        bg.value = false;
        finishSettings();
    }

    public static boolean capturing() { return capturing; }

    /**
     * True only while the trajectory prediction is active, has an end point and projectile kind,
     * that kind is enabled for the camera, and the prediction was updated within the last 180 ms
     * (180,000,000 ns of System.nanoTime).
     */
    static boolean wanted() {
        Trajectory trajectory = Trajectory.INSTANCE;
        return Optimization.impactCameraAllowed()
            && trajectory != null
            && trajectory.isActive()
            && trajectory.cameraEnd != null
            && trajectory.cameraKind != null
            // Only for enabled projectile kinds and while the prediction is fresh.
            && trajectory.cameraFor(trajectory.cameraKind)
            && System.nanoTime() - trajectory.cameraFrame < 180_000_000L;
    }

    public static void capture(net.minecraft.class_9779 delta, net.minecraft.class_757 renderer) {
        // The capturing flag makes any call made while a capture is running return at once, so the
        // nested render cannot start another capture.
        if (capturing || !wanted()) return;
        Trajectory trajectory = Trajectory.INSTANCE;
        long now = System.nanoTime();
        if (now < nextFrame) return;
        // Throttles rendering to cameraFps; at 30 fps the next frame is allowed about 33,333,333
        // ns later.
        nextFrame = now + Math.round(1_000_000_000.0 / trajectory.cameraFps.value);
        net.minecraft.class_310 minecraft = net.minecraft.class_310.method_1551();
        if (minecraft.field_1687 == null || minecraft.field_1724 == null) return;

        // The target is twice the window's setting size, with a floor of 160×100; a width setting
        // of 60 still gives 160.
        int width = Math.max(160, (int) trajectory.cameraWidth.value * 2);
        int height = Math.max(100, (int) trajectory.cameraHeight.value * 2);
        // The target is created once and resized only when its stored dimensions differ from the
        // wanted ones.
        if (target == null) target = new net.minecraft.class_6367("velratro Impact Camera", width, height, true);
        else if (target.field_1482 != width || target.field_1481 != height) target.method_1234(width, height);
        // The texture is registered under VIEW only once; use() then points it at the target's
        // current texture and view every frame, which also covers a resize.
        if (texture == null) {
            texture = new CameraTexture();
            minecraft.method_1531().method_4616(VIEW, texture);
        }
        texture.use(target);

        // The camera entity is rebuilt when its stored level is no longer the client's current
        // one.
        if (camera == null || camera.method_73183() != minecraft.field_1687) {
            camera = new net.minecraft.class_1531(minecraft.field_1687, 0, 0, 0);
        }
        net.minecraft.class_243 impact = trajectory.cameraEnd;
        // The horizontal direction runs from the impact toward the player, so the view looks back
        // from the player's side. When the player is almost straight above the impact (squared
        // length < 1e-4), +Z is used instead so normalizing never divides by zero.
        net.minecraft.class_243 horizontalDirection = new net.minecraft.class_243(
            minecraft.field_1724.method_23317() - impact.field_1352,
            0,
            minecraft.field_1724.method_23321() - impact.field_1350
        );
        if (horizontalDirection.method_1027() < 1.0E-4) horizontalDirection = new net.minecraft.class_243(0, 0, 1);
        // The viewpoint lies cameraDistance away horizontally and is raised by
        // distance·tan(angle); distance 6 at 30° gives a rise of about 3.46.
        net.minecraft.class_243 desired = impact.method_1019(
            horizontalDirection.method_1029()
                .method_1021(trajectory.cameraDistance.value)
        ).method_1031(
            0,
            trajectory.cameraDistance.value * Math.tan(Math.toRadians(trajectory.cameraAngle.value)),
            0
        );
        // The collision ray starts slightly above the impact point so the ground there doesn't stop it.
        net.minecraft.class_3965 terrainHit = minecraft.field_1687.method_17742(new net.minecraft.class_3959(
            impact.method_1031(0, 0.3, 0),
            desired,
            net.minecraft.class_3959.class_3960.field_23142,
            net.minecraft.class_3959.class_242.field_1348,
            minecraft.field_1724
        ));
        // Any hit type other than field_1333 counts as an obstacle, and the viewpoint moves 12% of
        // the way from the hit toward the impact.
        if (terrainHit.method_17783() != net.minecraft.class_239.class_240.field_1333) {
            // Pull the viewpoint from the obstacle slightly toward the impact point.
            desired = terrainHit.method_17784().method_35590(impact, 0.12);
        }

        net.minecraft.class_243 look = impact.method_1020(desired);
        net.minecraft.class_243 cameraPos = desired.method_1023(0, camera.method_5751(), 0);
        // Yaw comes from atan2(-x, z) and pitch from -asin(y/|look|). Looking along (0, -1, 1)
        // gives yaw 0 and pitch 45, which tilts the view downward toward the impact.
        float yaw = (float) Math.toDegrees(Math.atan2(-look.field_1352, look.field_1350));
        float pitch = (float) Math.toDegrees(-Math.asin(look.field_1351 / look.method_1033()));
        // The same position is also written into the three extra coordinate fields so that all
        // stored positions of the entity agree.
        camera.method_33574(cameraPos);
        camera.field_6038 = cameraPos.field_1352;
        camera.field_5971 = cameraPos.field_1351;
        camera.field_5989 = cameraPos.field_1350;
        camera.method_36456(yaw);
        camera.method_36457(pitch);
        camera.method_5847(yaw);
        camera.method_5636(yaw);

        net.minecraft.class_276 mainTarget = minecraft.method_1522();
        net.minecraft.class_1297 camera_previous = minecraft.method_1560();
        GameRendererCameraAccessor rendererAccessor = (GameRendererCameraAccessor) renderer;
        net.minecraft.class_4184 previousCamera = rendererAccessor.velratro$getMainCamera();
        try {
            capturing = true;
            ((MinecraftAccessor) minecraft).velratro$setMainRenderTarget(target);
            minecraft.method_1504(camera);
            // Render through a separate Camera; the main one is restored afterwards.
            rendererAccessor.velratro$setMainCamera(previewCamera);
            previewCamera.method_19321(minecraft.field_1687, camera, false, false, 1.0F);
            renderer.method_3188(delta);
        } catch (Throwable throwable) {
            // A failed render is logged and the next attempt is pushed 2 s ahead; the finally
            // block still restores the swapped state.
            System.err.println("[velratro] Impact Camera render failed: " + throwable);
            nextFrame = now + 2_000_000_000L;
        } finally {
            rendererAccessor.velratro$setMainCamera(previousCamera);
            minecraft.method_1504(camera_previous);
            ((MinecraftAccessor) minecraft).velratro$setMainRenderTarget(mainTarget);
            capturing = false;
        }
    }

    @Override
    protected boolean visible(boolean preview) {
        Trajectory trajectory = Trajectory.INSTANCE;
        // In preview the window shows whenever the trajectory is active, even without a fresh
        // prediction.
        return trajectory != null
            && trajectory.isActive()
            && (preview || wanted())
            && Optimization.impactCameraAllowed();
    }

    @Override
    protected void draw(net.minecraft.class_332 g, float x, float y, boolean preview) {
        Trajectory trajectory = Trajectory.INSTANCE;
        float s = k();
        // The window size comes from the camera settings scaled by k(), the same settings that
        // size the render target in capture().
        w = (float) trajectory.cameraWidth.value * s;
        h = (float) trajectory.cameraHeight.value * s;
        float header = 24 * s;
        Gfx.beginGui();
        Gfx.box(g, x, y, w, h, 10 * s, 0xE70B0D12, 0xCC667EEA);
        Gfx.text(g, Gfx.Face.BOLD, "IMPACT CAMERA", x + 10 * s, y + header / 2, 0xFFE8EAF0, 11 * s);

        int left = Math.round(x + 6 * s);
        int top = Math.round(y + header);
        int width = Math.max(1, Math.round(w - 12 * s));
        int height = Math.max(1, Math.round(h - header - 6 * s));
        Gfx.scissor(g, left, top, width, height);
        Gfx.fillRect(g, left, top, width, height, 0xFF11151D);
        if (!preview && texture != null && target != null) {
            // The UV origin starts at height and the V extent is -height, so the target image is
            // drawn flipped vertically.
            g.method_25302(
                net.minecraft.class_10799.field_56883,
                VIEW,
                left,
                top,
                0,
                height,
                width,
                height,
                width,
                -height,
                width,
                height
            );
        } else {
            Gfx.text(
                g,
                Gfx.Face.REGULAR,
                "Возьмите в руку выбранный снаряд",
                left + 12 * s,
                top + height / 2f,
                0xFF8D94A3,
                9 * s
            );
        }
        g.method_44380();
    }

    private static final class CameraTexture extends net.minecraft.class_1044 {
        void use(net.minecraft.class_276 target) {
            // Copies the target's texture, its view and a linear-filter sampler into the inherited
            // fields, so drawing VIEW samples the target directly.
            field_56974 = target.method_30277();
            field_60597 = target.method_71639();
            field_63613 = RenderSystem.getSamplerCache().method_75294(
                com.mojang.blaze3d.textures.FilterMode.LINEAR
            );
        }

        @Override
        public void close() {
            // Both view textures are owned by target and released by the render target.
        }
    }

}
