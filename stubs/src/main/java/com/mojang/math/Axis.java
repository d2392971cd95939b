// Stand-in for the game's rotation axes: a quaternion turning about X, Y or Z (JOML does the maths).
package com.mojang.math;

import org.joml.Quaternionf;

@FunctionalInterface
public interface Axis {
    Axis XN = deg -> new Quaternionf().rotationX(-deg);
    Axis XP = deg -> new Quaternionf().rotationX(deg);
    Axis YN = deg -> new Quaternionf().rotationY(-deg);
    Axis YP = deg -> new Quaternionf().rotationY(deg);
    Axis ZN = deg -> new Quaternionf().rotationZ(-deg);
    Axis ZP = deg -> new Quaternionf().rotationZ(deg);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) { return rotation((float) Math.toRadians(degrees)); }
}
