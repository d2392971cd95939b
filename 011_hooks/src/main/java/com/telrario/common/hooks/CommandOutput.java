package com.telrario.common.hooks;

import net.minecraft.network.chat.Component;

/** Tells a command's source how it went, in the loader's own way. */
public interface CommandOutput<S> {
    void feedback(S source, Component message);

    void error(S source, Component message);
}
