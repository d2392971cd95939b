// Stand-in for the game's scoreboard: objectives by name, scores by holder name and objective, display slots.
package net.minecraft.world.scores;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<String, Map<Objective, Score>> scores = new HashMap<>();
    private final Map<DisplaySlot, Objective> display = new EnumMap<>(DisplaySlot.class);

    /** One holder's score in one objective. */
    public static final class Score implements ReadOnlyScoreInfo {
        private int value;
        private NumberFormat format;

        @Override
        public int value() { return value; }

        public void value(int v) { this.value = v; }

        @Override
        public NumberFormat numberFormat() { return format; }

        public void numberFormat(NumberFormat f) { this.format = f; }
    }

    public Objective getObjective(String name) { return name == null ? null : objectives.get(name); }

    public Collection<Objective> getObjectives() { return objectives.values(); }

    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName,
                                  ObjectiveCriteria.RenderType renderType, boolean autoUpdate, NumberFormat format) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective o = new Objective(this, name, criteria, displayName, renderType, autoUpdate, format);
        objectives.put(name, o);
        return o;
    }

    public void removeObjective(Objective o) {
        objectives.remove(o.getName());
        for (Map<Objective, Score> m : scores.values()) m.remove(o);
        display.values().removeIf(o::equals);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective o) {
        if (o == null) display.remove(slot);
        else display.put(slot, o);
    }

    public Objective getDisplayObjective(DisplaySlot slot) { return display.get(slot); }

    private final Map<String, PlayerTeam> teamOf = new HashMap<>();

    /** The team a holder is in, or null. */
    public PlayerTeam getPlayersTeam(String holder) { return teamOf.get(holder); }

    /**
     * This only records the holder's team in a map, while the game's scoreboard also takes the
     * holder off any previous team and adds the name to the team's player set.
     */
    public boolean addPlayerToTeam(String holder, PlayerTeam team) {
        teamOf.put(holder, team);
        return true;
    }

    /** The scores on an objective, one per holder. */
    public Collection<PlayerScoreEntry> listPlayerScores(Objective objective) {
        java.util.List<PlayerScoreEntry> out = new java.util.ArrayList<>();
        scores.forEach((holder, m) -> {
            Score sc = m.get(objective);
            // The shown name is always null here because this stub's score keeps no display name,
            // unlike the game's score, which can carry one that the listed entry then shows.
            if (sc != null) out.add(new PlayerScoreEntry(holder, sc.value(), null, sc.numberFormat()));
        });
        return out;
    }

    public ReadOnlyScoreInfo getPlayerScoreInfo(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> m = scores.get(holder.getScoreboardName());
        return m == null ? null : m.get(objective);
    }

    public Score getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        return scores.computeIfAbsent(holder.getScoreboardName(), k -> new HashMap<>()).computeIfAbsent(objective, k -> new Score());
    }

    public void resetSinglePlayerScore(ScoreHolder holder, Objective objective) {
        Map<Objective, Score> m = scores.get(holder.getScoreboardName());
        if (m != null) m.remove(objective);
    }
}
