package com.telrario.common.ui.settings;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * The kit's toggle: a {@link Controls.Switch} with the kit's fixed toggle
 * size {@value #W}×{@value #H}.
 */
public final class KitSwitchButton extends Controls.Switch {
    public static final int W = 28, H = 17;

    /**
     * Every argument goes straight to Controls.Switch; this class adds only the W and H constants.
     */
    public KitSwitchButton(Look look, int x, int y, Component name,
                            BooleanSupplier on, Consumer<Boolean> set) {
        super(look, x, y, name, on, set);
    }
}
