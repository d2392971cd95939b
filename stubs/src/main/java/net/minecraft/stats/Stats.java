// Stand-in for the game's stat registry (the custom stats the code reads).
package net.minecraft.stats;

import net.minecraft.resources.Identifier;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>();
    public static final Identifier DEATHS = Identifier.withDefaultNamespace("deaths");
    public static final Identifier PLAYER_KILLS = Identifier.withDefaultNamespace("player_kills");
    public static final Identifier MOB_KILLS = Identifier.withDefaultNamespace("mob_kills");
    public static final Identifier PLAY_TIME = Identifier.withDefaultNamespace("play_time");

    private Stats() {}
}
