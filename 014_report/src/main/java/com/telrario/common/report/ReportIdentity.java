package com.telrario.common.report;

import net.minecraft.client.gui.screens.Screen;

/** How the signed-in identity reaches the shared client. */
public interface ReportIdentity {
    /** The bearer token while signed in, else null. */
    String bearer();

    /** Name shown for the signed-in identity. */
    String displayName();

    /** A screen that signs in and then returns to {@code parent}; null when there is none. */
    default Screen signInScreen(Screen parent) { return null; }
}
