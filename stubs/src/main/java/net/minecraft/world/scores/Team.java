// Stand-in for the game's team base.
package net.minecraft.world.scores;

public abstract class Team {
    public abstract String getName();
}
