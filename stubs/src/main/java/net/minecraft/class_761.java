// Stand-in for the level renderer (LevelRenderer) under intermediary names: a changed block marks its sections for rebuilding; each frame's world pass runs the game's steps in its order (fog, sky, clouds, entities, block entities, the after-entities event, block outline, particles, debug renderer); nothing is drawn.
package net.minecraft;

public class class_761 {
    /** Who builds the world's sections: x, y, z of a section to rebuild and whether it is important (Sodium's renderer takes them). */
    public interface Sections { void rebuild(int x, int y, int z, boolean important); }

    public Sections sections = (x, y, z, important) -> { };

    /** A block changed: the sections holding it and its neighbours are marked for rebuilding, important when the change asks for it (flag 8). */
    public void method_8570(class_1937 world, class_2338 pos, class_2680 oldState, class_2680 newState, int flags) {
        boolean important = (flags & 8) != 0;
        for (int x = (pos.method_10263() - 1) >> 4; x <= (pos.method_10263() + 1) >> 4; x++)
            for (int y = (pos.method_10264() - 1) >> 4; y <= (pos.method_10264() + 1) >> 4; y++)
                for (int z = (pos.method_10260() - 1) >> 4; z <= (pos.method_10260() + 1) >> 4; z++)
                    sections.rebuild(x, y, z, important);
    }

    private final class_9975 sky = new class_9975();
    private final class_758 fog = new class_758();
    private final class_863 debug = new class_863();
    private final class_824 blockEntities = new class_824();
    /** The fog data the last frame's passes were handed. */
    public com.mojang.blaze3d.buffers.GpuBufferSlice fogData;

    /** Renders the level seen by the camera. */
    public void method_22710(class_9779 tickCounter, class_4184 camera, org.joml.Matrix4f projection) {
        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        float delta = tickCounter.method_60636();
        class_243 cam = camera.method_19326();
        class_4604 frustum = new class_4604();
        class_4587 pose = new class_4587();
        fog.setup(camera, mc.field_1724);
        fogData = fog.method_71109(class_758.class_4596.WORLD);
        sky.method_62302(0x78A7FF);
        sky.method_62306(pose, 0F, 0);
        sky.method_62307(pose, 0F, 0F);
        class_4063 clouds = mc.field_1690.method_42528().method_41753();
        if (clouds != class_4063.OFF) method_62204(new class_9909(), clouds, cam, level.method_8532(), delta, 0xFFFFFF, 192.33F);
        class_898 entities = mc.method_1561();
        class_11659 collector = new class_11661();
        java.util.List<class_1297> all = new java.util.ArrayList<>();
        level.method_18112().forEach(all::add);
        all.addAll(level.method_18456());
        for (class_1297 e : all) {
            // the camera's own player is drawn only when the camera is detached from it (third person)
            if (e == mc.field_1724 && !camera.method_19333()) continue;
            if (entities.method_3950(e, frustum, cam.field_1352, cam.field_1351, cam.field_1350)) entities.render(e, cam.field_1352, cam.field_1351, cam.field_1350, delta, pose, collector);
        }
        for (class_2586 be : level.blockEntities) blockEntities.method_74348(be, delta, new class_11683.class_11792());
        net.fabricmc.fabric.api.client.rendering.v1.world.WorldRenderEvents.AFTER_ENTITIES.invoker().afterEntities(() -> pose);
        method_74923(camera, new class_11658());
        mc.field_1713.render(camera, delta);
        debug.method_23099(frustum, cam.field_1352, cam.field_1351, cam.field_1350, delta);
    }

    /** The clouds' pass. */
    public void method_62204(class_9909 frameGraph, class_4063 status, class_243 cameraPos, long gameTime, float partialTick, int color, float cloudHeight) {}

    /** The outline of the block the crosshair is on. */
    public void method_74923(class_4184 camera, class_11658 levelState) {}
}
