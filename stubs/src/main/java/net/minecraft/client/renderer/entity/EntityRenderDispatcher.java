// Stand-in for the game's entity render dispatcher: extracts position and visibility; submits nothing.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

public class EntityRenderDispatcher {
    /**
     * The partial tick is ignored; the game interpolates the position between the last tick and
     * the current one.
     */
    public <E extends Entity> EntityRenderState extractEntity(E entity, float partialTick) {
        EntityRenderState s = new EntityRenderState();
        s.x = entity.getX();
        s.y = entity.getY();
        s.z = entity.getZ();
        s.isInvisible = entity.isInvisible();
        return s;
    }

    public <S extends EntityRenderState> void submit(S state, CameraRenderState camera, double x, double y, double z, PoseStack pose, SubmitNodeCollector collector) {}
}
