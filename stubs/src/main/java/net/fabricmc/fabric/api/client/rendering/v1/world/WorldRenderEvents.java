// Stand-in for the Fabric API's world render events (the stand-in game renders no world, so nothing fires them by itself).
package net.fabricmc.fabric.api.client.rendering.v1.world;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_4587;

public final class WorldRenderEvents {
    private WorldRenderEvents() {}

    public static final Event<AfterEntities> AFTER_ENTITIES = EventFactory.createArrayBacked(AfterEntities.class,
        listeners -> context -> { for (AfterEntities l : listeners) l.afterEntities(context); });

    @FunctionalInterface
    public interface AfterEntities {
        void afterEntities(WorldRenderContext context);
    }

    /** What a world render pass hands its listeners. */
    public interface WorldRenderContext {
        class_4587 matrices();
    }
}
