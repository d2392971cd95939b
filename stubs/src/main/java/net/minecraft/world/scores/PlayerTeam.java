// Stand-in for the game's player team: prefix and suffix around member names.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The scoreboard argument is dropped in this stub, unlike the game's team, which keeps it.
 */
public class PlayerTeam extends Team {
    private final String name;
    private Component prefix = Component.empty();
    private Component suffix = Component.empty();

    public PlayerTeam(Scoreboard scoreboard, String name) { this.name = name; }

    @Override
    public String getName() { return name; }

    public void setPlayerPrefix(Component prefix) { this.prefix = prefix == null ? Component.empty() : prefix; }

    public void setPlayerSuffix(Component suffix) { this.suffix = suffix == null ? Component.empty() : suffix; }

    public MutableComponent getFormattedName(Component name) {
        return Component.empty().append(prefix).append(name).append(suffix);
    }

    public static MutableComponent formatNameForTeam(Team team, Component name) {
        return team instanceof PlayerTeam t ? t.getFormattedName(name) : name.copy();
    }
}
