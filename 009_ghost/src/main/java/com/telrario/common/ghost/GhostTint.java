package com.telrario.common.ghost;

import java.util.function.IntSupplier;

/** Masks provider color callbacks to RGB, falling back to white when the callback throws. */
final class GhostTint {
    private GhostTint() {}

    static int safe(IntSupplier tint) {
        // Alpha bits are dropped, so 0x80FF0000 gives 0xFF0000. Only RuntimeException falls back
        // to white, and errors still propagate.
        try { return tint.getAsInt() & 0xFFFFFF; } catch (RuntimeException e) { return 0xFFFFFF; }
    }
}
