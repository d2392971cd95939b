// Stand-in for NeoForge's picture-in-picture registration event (mod bus, 26.2+ form with a renderer supplier).
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;
import net.minecraft.client.gui.render.pip.PictureInPictureRenderer;
import net.minecraft.client.renderer.state.gui.pip.PictureInPictureRenderState;
import net.neoforged.bus.api.Event;

public class RegisterPictureInPictureRenderersEvent extends Event {
    public static final Map<Class<?>, Supplier<?>> RENDERERS = new LinkedHashMap<>();

    public <S extends PictureInPictureRenderState> void register(Class<S> stateClass,
            Supplier<? extends PictureInPictureRenderer<S>> factory) {
        RENDERERS.put(stateClass, factory);
        net.minecraft.client.main.Host.registered("picture-in-picture renderer " + stateClass.getName());
    }
}
