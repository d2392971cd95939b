package com.telrario.common.onboarding.neoforge;

import com.telrario.common.TelraRioCommon;
import com.telrario.common.onboarding.Onboarding;
import com.telrario.common.onboarding.scene.ScenePipRendererSince262;
import com.telrario.common.onboarding.scene.ScenePipState;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterPictureInPictureRenderersEvent;
import net.neoforged.neoforge.common.NeoForge;

/**
 * NeoForge entry: registers the platform-neutral onboarding tick and the
 * walkthrough-scene renderer.
 */
@Mod(value = "telrario_onboarding", dist = Dist.CLIENT)
public final class OnboardingNeoForge {
    public OnboardingNeoForge(IEventBus modBus) {
        // The tick runs on the game event bus; the renderer registration goes on the mod bus.
        NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class,
                e -> Onboarding.tick(Minecraft.getInstance()));
        modBus.addListener(RegisterPictureInPictureRenderersEvent.class, OnboardingNeoForge::registerScene);
    }

    /**
     * Registers the scene PiP renderer. The event's {@code register} method takes
     * either a {@code Supplier} or a {@code Function} depending on the game
     * version; it is resolved reflectively so both load, with a warning if it
     * can't be registered. The {@code Function}-based renderer is loaded by name
     * so it is only touched where it applies.
     */
    private static void registerScene(RegisterPictureInPictureRenderersEvent event) {
        try {
            for (Method m : event.getClass().getMethods()) {
                // Only two-argument register overloads are considered: the state class and a
                // renderer factory.
                if (!m.getName().equals("register") || m.getParameterCount() != 2) continue;
                Class<?> functional = m.getParameterTypes()[1];
                // The first matching overload registers and returns; the others are not tried.
                if (functional == Supplier.class) {
                    m.invoke(event, ScenePipState.class,
                            (Supplier<Object>) ScenePipRendererSince262::new);
                    return;
                }
                if (functional == Function.class) {
                    // Loaded by name so that class is only touched on this branch. Its first
                    // public constructor must take the single argument the Function is given.
                    Constructor<?> ctor = Class.forName(
                            "com.telrario.common.onboarding.scene.ScenePipRenderer261")
                            .getConstructors()[0];
                    m.invoke(event, ScenePipState.class,
                            (Function<Object, Object>) buffers -> {
                                // Function cannot throw checked exceptions, so reflective failures
                                // are rethrown unchecked.
                                try { return ctor.newInstance(buffers); }
                                catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
                            });
                    return;
                }
            }
            // Reached only when no overload takes a Supplier or a Function.
            TelraRioCommon.LOGGER.warn(
                    "TelraRio onboarding: no way to add the scene renderer; walkthrough scenes stay empty");
        } catch (ReflectiveOperationException e) {
            TelraRioCommon.LOGGER.warn(
                    "TelraRio onboarding: couldn't add the scene renderer; walkthrough scenes stay empty", e);
        }
    }
}
