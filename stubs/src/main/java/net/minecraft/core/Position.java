// Stand-in for the game's read-only double position.
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
