// Stand-in for the sky renderer (SkyRenderer) under intermediary names: the level renderer's sky pass calls its parts in the game's order; they draw nothing.
package net.minecraft;

public class class_9975 {
    /** The sky's disc in the sky colour. */
    public void method_62302(int color) {}

    /** The sunrise or sunset glow. */
    public void method_62306(class_4587 pose, float sunAngle, int color) {}

    /** The sun, the moon and the stars. */
    public void method_62307(class_4587 pose, float sunAngle, float starBrightness) {}

    /** The end's sky. */
    public void method_62312() {}

    /** The end's flashes. */
    public void method_73244(class_4587 pose, float intensity) {}
}
