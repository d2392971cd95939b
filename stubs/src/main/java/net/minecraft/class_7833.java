// Stand-in for the game class net.minecraft.class_7833 (a rotation axis) under intermediary names: rotations as JOML quaternions.
package net.minecraft;

import org.joml.Quaternionf;

@FunctionalInterface
public interface class_7833 {
    class_7833 field_40714 = rad -> new Quaternionf().rotationX(rad);
    class_7833 field_40716 = rad -> new Quaternionf().rotationY(rad);
    class_7833 field_40718 = rad -> new Quaternionf().rotationZ(rad);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
