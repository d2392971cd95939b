// Stand-in for the game's named-value interface (enum values with a serialized name).
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
