// Stand-in for the Fabric API's screen events: AFTER_INIT when a screen is set up, per-screen afterRender after it draws.
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_437;

public final class ScreenEvents {
    private ScreenEvents() {}

    private static final Map<class_437, Event<AfterRender>> AFTER_RENDER = new WeakHashMap<>();

    public static final Event<AfterInit> AFTER_INIT = EventFactory.createArrayBacked(AfterInit.class,
        listeners -> (client, screen, w, h) -> { for (AfterInit l : listeners) l.afterInit(client, screen, w, h); });

    /**
     * Listeners stay with the screen until it is collected, unlike the Fabric API, which makes a
     * screen's events anew each time the screen is set up.
     */
    public static Event<AfterRender> afterRender(class_437 screen) {
        return AFTER_RENDER.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AfterRender.class,
            listeners -> (sc, ctx, mx, my, delta) -> { for (AfterRender l : listeners) l.afterRender(sc, ctx, mx, my, delta); }));
    }

    @FunctionalInterface
    public interface AfterInit {
        void afterInit(class_310 client, class_437 screen, int scaledWidth, int scaledHeight);
    }

    @FunctionalInterface
    public interface AfterRender {
        void afterRender(class_437 screen, class_332 drawContext, int mouseX, int mouseY, float tickDelta);
    }
}
