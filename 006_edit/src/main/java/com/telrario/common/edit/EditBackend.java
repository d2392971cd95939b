package com.telrario.common.edit;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * One way of writing to the world from a client connection. Every backend
 * answers the same questions, so the jobs that drive them don't depend on
 * which one is in use.
 */
public interface EditBackend {

    /** Stable id of this backend. */
    String id();

    Component name();

    boolean available(Minecraft mc);

    EditJob start(Minecraft mc, EditPlan plan, boolean keepEntities);

    /** Why new jobs will be refused right now, or null. */
    default String refusal() {
        // Backends that never refuse keep this default.
        return null;
    }

    /** Something to tell the user about this backend, or null for nothing to say. */
    default Component note(Minecraft mc) {
        // Backends with nothing to say keep this default.
        return null;
    }

    /** A client tick, for backends with work of their own. */
    default void tick(Minecraft mc) {
    }

    /** Forgets any state kept for the current connection. */
    default void reset() {
    }

}
