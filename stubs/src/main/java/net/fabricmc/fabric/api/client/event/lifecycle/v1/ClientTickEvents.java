// Stand-in for the Fabric API's client tick events: END_CLIENT_TICK runs on each client tick of the start.
package net.fabricmc.fabric.api.client.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;

public final class ClientTickEvents {
    private ClientTickEvents() {}

    private static final java.util.Set<String> FAILED = java.util.concurrent.ConcurrentHashMap.newKeySet();

    public static final Event<EndTick> END_CLIENT_TICK = EventFactory.createArrayBacked(EndTick.class,
        listeners -> client -> {
            for (EndTick l : listeners) {
                try {
                    l.onEndTick(client);
                } catch (RuntimeException | LinkageError e) {
                    // The real game stops here; the start reports a failing listener once and goes on with the others.
                    if (FAILED.add(l.getClass().getName() + e)) System.out.println("[host] client tick listener failed: " + e);
                }
            }
        });

    static {
        net.minecraft.client.main.Host.CLIENT_TICK.add(() -> {
            class_310 client = class_310.method_1551();
            if (client != null) END_CLIENT_TICK.invoker().onEndTick(client);
        });
    }

    @FunctionalInterface
    public interface EndTick {
        void onEndTick(class_310 client);
    }
}
