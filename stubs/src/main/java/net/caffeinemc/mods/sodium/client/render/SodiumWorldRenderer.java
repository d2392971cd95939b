// Stand-in for the upstream Sodium world renderer: owns the render-section manager of the joined world and runs it
// once a frame (update, chunk updates, uploads, end of frame), as the game's level renderer has it do; beside it the
// game's in-game HUD. The start loads it
// through the mixin-applying loader, so the fork's mixins run on all of these.
package net.caffeinemc.mods.sodium.client.render;

import net.caffeinemc.mods.sodium.client.gl.device.CommandList;
import net.caffeinemc.mods.sodium.client.render.chunk.RenderSectionManager;
import net.caffeinemc.mods.sodium.client.render.viewport.Viewport;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_9779;
import net.minecraft.class_9958;
import net.minecraft.client.main.Host;

public final class SodiumWorldRenderer {
    private static final class_329 HUD = new class_329();
    private static final class_9779 TICK_COUNTER = new class_9779();
    private static SodiumWorldRenderer instance;

    private final class_638 world;
    private final int renderDistance;
    private final RenderSectionManager renderSectionManager;

    public SodiumWorldRenderer(class_638 world, int renderDistance) {
        this.world = world;
        this.renderDistance = renderDistance;
        this.renderSectionManager = new RenderSectionManager(world, renderDistance, new CommandList());
        for (int x = -renderDistance; x <= renderDistance; x++) {
            for (int z = -renderDistance; z <= renderDistance; z++) this.renderSectionManager.onChunkAdded(x, z);
        }
    }

    /** Joins the start: every frame to the renderer of the joined world (the window's keys reach the game's keyboard handler). */
    public static void attach() {
        Host.FRAME.add(SodiumWorldRenderer::frame);
    }

    /** One frame: the world (when one is joined), then the HUD; the start draws the open screen after it. */
    public static void frame() {
        class_310 mc = class_310.method_1551();
        class_332 context = new class_332();
        if (mc.field_1687 != null && mc.field_1724 != null) {
            if (instance == null || instance.world != mc.field_1687) {
                if (instance != null) instance.renderSectionManager.destroy();
                instance = new SodiumWorldRenderer(mc.field_1687, 4);
                // As Sodium's hook on the level renderer: its section marks go to this renderer.
                mc.field_1769.sections = instance::scheduleRebuildForChunk;
            }
            instance.render(mc.field_1724, mc.field_1773.method_19418());
        }
        HUD.method_1753(context, TICK_COUNTER);
    }

    private void render(class_746 player, class_4184 camera) {
        double eyeY = player.method_23318() + 1.62;
        camera.set(new class_243(player.method_23317(), eyeY, player.method_23321()), player.method_36454(), player.method_36455());
        Viewport viewport = new Viewport(player.method_23317(), eyeY, player.method_23321(), player.method_36454(), player.method_36455());
        this.renderSectionManager.update(camera, viewport, new class_9958(0.0f, this.renderDistance * 16.0f), false);
        this.renderSectionManager.updateChunks(false);
        this.renderSectionManager.uploadChunks();
        this.renderSectionManager.cleanupAndFlip();
        for (String line : this.renderSectionManager.getDebugStrings()) Host.text("[Sodium] " + line);
    }

    public static SodiumWorldRenderer instance() {
        return instance;
    }

    /** A section of the world changed (the level renderer's mark): its section manager rebuilds it. */
    public void scheduleRebuildForChunk(int x, int y, int z, boolean important) {
        this.renderSectionManager.scheduleRebuild(x, y, z, important);
    }

    public RenderSectionManager getRenderSectionManager() {
        return this.renderSectionManager;
    }
}
