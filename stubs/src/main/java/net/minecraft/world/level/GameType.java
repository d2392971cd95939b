// Stand-in for the game's game modes.
package net.minecraft.world.level;

public enum GameType {
    SURVIVAL, CREATIVE, ADVENTURE, SPECTATOR;

    public boolean isCreative() { return this == CREATIVE; }

    public boolean isSurvival() { return this == SURVIVAL || this == ADVENTURE; }

    public int getId() { return ordinal(); }

    public String getName() { return name().toLowerCase(java.util.Locale.ROOT); }
}
