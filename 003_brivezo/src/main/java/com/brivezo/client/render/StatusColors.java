/*
 * Reads the current config on each call and sets the alpha byte, so stored RGB status colors come
 * back as fully opaque ARGB.
 */
package com.brivezo.client.render;

import com.brivezo.config.ConfigManager;

/** Player-configured status colors (RGB in config) as opaque ARGB. */
public final class StatusColors {
    private StatusColors() {}
    public static int wrongState() { return 0xFF000000 | ConfigManager.get().statusColorWrongState; }
    public static int wrongBlock() { return 0xFF000000 | ConfigManager.get().statusColorWrongBlock; }
    public static int extra() { return 0xFF000000 | ConfigManager.get().statusColorExtra; }
}
