// Stand-in for the game class net.minecraft.class_3532 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_3532 {
    /** The angle wrapped into [-180, 180). */
    public static float method_15393(float degrees) {
        float f = degrees % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }
}
