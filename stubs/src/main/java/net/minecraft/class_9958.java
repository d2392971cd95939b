// Stand-in for the fog parameters (FogParameters) under intermediary names: start and end distance of the fog.
package net.minecraft;

public record class_9958(float comp_3011, float comp_3012) {
}
