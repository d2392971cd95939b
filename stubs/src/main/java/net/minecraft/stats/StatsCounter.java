// Stand-in for the game's stat counter.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.player.Player;

public class StatsCounter {
    protected final Map<Stat<?>, Integer> values = new HashMap<>();

    public int getValue(Stat<?> stat) { return values.getOrDefault(stat, 0); }

    public void setValue(Player player, Stat<?> stat, int value) { values.put(stat, value); }

    /**
     * Adds without the game's cap at Integer.MAX_VALUE, so the sum can wrap.
     */
    public void increment(Player player, Stat<?> stat, int by) { setValue(player, stat, getValue(stat) + by); }
}
