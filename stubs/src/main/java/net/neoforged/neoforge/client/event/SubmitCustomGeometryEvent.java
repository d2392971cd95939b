// Stand-in for NeoForge's custom-geometry event (game bus), posted by the host once per world frame.
package net.neoforged.neoforge.client.event;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.LevelRenderState;
import net.neoforged.bus.api.Event;

public class SubmitCustomGeometryEvent extends Event {
    private final LevelRenderState state;
    private final PoseStack pose;
    private final SubmitNodeCollector collector;

    public SubmitCustomGeometryEvent(LevelRenderState state, PoseStack pose, SubmitNodeCollector collector) {
        this.state = state;
        this.pose = pose;
        this.collector = collector;
    }

    public SubmitCustomGeometryEvent() { this(net.minecraft.client.Minecraft.getInstance().levelRenderer.levelRenderState, new PoseStack(), new SubmitNodeCollector() { }); }

    public LevelRenderState getLevelRenderState() { return state; }

    public PoseStack getPoseStack() { return pose; }

    public SubmitNodeCollector getSubmitNodeCollector() { return collector; }
}
