// Stand-in for the game's text gizmo; its Style says colour, centring and scale.
package net.minecraft.gizmos;

public final class TextGizmo {
    private TextGizmo() {}

    public record Style(int color, boolean centered, float scale) {
        public static Style forColorAndCentered(int argb) { return new Style(argb, true, 1.0F); }

        public Style withScale(float scale) { return new Style(color, centered, scale); }
    }
}
