/*
 * Extends the V5 settings screen with one button that flips the shared static fast-chest flag. The
 * button's label is fixed when the screen is built, so its click handler rebuilds the screen to
 * show the new state. A single instance is created lazily and handed out.
 */
package net.caffeinemc.mods.sodium.client.smoothgl.v65.gui;

import net.caffeinemc.mods.sodium.client.smoothgl.v5.gui.SmoothGLV5GUI;
import net.minecraft.class_2561;
import net.minecraft.class_4185;

/**
 * The v6.5 settings screen: the V5 module screen plus the fast-chest switch.
 */
public class SmoothGLV65GUI extends SmoothGLV5GUI {

    private static SmoothGLV65GUI instance;

    /** Read by the chest renderer hook. */
    public static boolean enableFastChests = false;

    public static SmoothGLV65GUI getInstance() {
        if (instance == null) {
            instance = new SmoothGLV65GUI();
        }
        return instance;
    }

    @Override
    protected void method_25426() {
        // The V5 widgets are built first and the fast-chest button is added after them.
        super.method_25426();
        method_37063(class_4185.method_46430(
            class_2561.method_43470("Fast Chests: " + (enableFastChests ? "ON" : "OFF")),
            button -> {
                enableFastChests = !enableFastChests;
                // Re-initialising with the current client and size rebuilds every widget, so the
                // label shows the flipped value.
                method_25423(this.field_22787, this.field_22789, this.field_22790);
            }
        ).method_46433(this.field_22789 / 2 - 50, this.field_22790 - 75).method_46437(100, 20).method_46431());
    }
}
