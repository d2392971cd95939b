// Stand-in for the Fabric API's per-screen mouse events (allow-click and allow-scroll listeners).
package net.fabricmc.fabric.api.client.screen.v1;

import java.util.Map;
import java.util.WeakHashMap;
import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_11909;
import net.minecraft.class_437;

public final class ScreenMouseEvents {
    private ScreenMouseEvents() {}

    private static final Map<class_437, Event<AllowMouseClick>> CLICK = new WeakHashMap<>();
    private static final Map<class_437, Event<AllowMouseScroll>> SCROLL = new WeakHashMap<>();

    /**
     * Listeners stay until the screen is collected, unlike the Fabric API, which makes a screen's
     * events anew each time it is set up.
     */
    public static Event<AllowMouseClick> allowMouseClick(class_437 screen) {
        return CLICK.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowMouseClick.class,
            listeners -> (sc, click) -> { for (AllowMouseClick l : listeners) if (!l.allowMouseClick(sc, click)) return false; return true; }));
    }

    public static Event<AllowMouseScroll> allowMouseScroll(class_437 screen) {
        return SCROLL.computeIfAbsent(screen, s -> EventFactory.createArrayBacked(AllowMouseScroll.class,
            listeners -> (sc, mx, my, h, v) -> { for (AllowMouseScroll l : listeners) if (!l.allowMouseScroll(sc, mx, my, h, v)) return false; return true; }));
    }

    @FunctionalInterface
    public interface AllowMouseClick {
        boolean allowMouseClick(class_437 screen, class_11909 click);
    }

    @FunctionalInterface
    public interface AllowMouseScroll {
        boolean allowMouseScroll(class_437 screen, double mouseX, double mouseY, double horizontalAmount, double verticalAmount);
    }
}
