package com.telrario.common.ui.settings;

import java.util.function.BooleanSupplier;

/** A settings row's reset control; its behaviour is {@link Controls.Reset}'s. */
public final class KitResetButton extends Controls.Reset {
    /**
     * Adds nothing of its own; every argument goes straight to Controls.Reset.
     */
    public KitResetButton(Look look, int x, int y, BooleanSupplier changed, Runnable reset) {
        super(look, x, y, changed, reset);
    }
}
