// Stand-in for an entity's pose (EntityPose) under intermediary names: the poses 017_velratro asks a render state about.
package net.minecraft;

public enum class_4050 {
    /** Standing, crouching. */
    field_18076, field_18081
}
