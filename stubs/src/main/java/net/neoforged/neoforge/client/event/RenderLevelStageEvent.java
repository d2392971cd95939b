// Stand-in for NeoForge's level render stage events (game bus), posted by the host once per world frame.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

public abstract class RenderLevelStageEvent extends Event {
    private final LevelRenderer levelRenderer;
    private final LevelRenderState state;
    private final PoseStack pose;

    protected RenderLevelStageEvent(LevelRenderer levelRenderer, LevelRenderState state, PoseStack pose) {
        this.levelRenderer = levelRenderer;
        this.state = state;
        this.pose = pose;
    }

    public LevelRenderer getLevelRenderer() { return levelRenderer; }

    public LevelRenderState getLevelRenderState() { return state; }

    public PoseStack getPoseStack() { return pose; }

    public static class AfterOpaqueFeatures extends RenderLevelStageEvent {
        public AfterOpaqueFeatures(LevelRenderer levelRenderer, LevelRenderState state, PoseStack pose) { super(levelRenderer, state, pose); }

        /**
         * The pose comes from a new PoseStack rather than from a frame that is being drawn.
         */
        public AfterOpaqueFeatures() { this(Minecraft.getInstance().levelRenderer, Minecraft.getInstance().levelRenderer.levelRenderState, new PoseStack()); }
    }
}
