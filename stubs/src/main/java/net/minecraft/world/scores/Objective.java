// Stand-in for the game's scoreboard objective.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.numbers.NumberFormat;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final ObjectiveCriteria criteria;
    private Component displayName;
    private final ObjectiveCriteria.RenderType renderType;
    private final boolean displayAutoUpdate;
    private final NumberFormat numberFormat;

    /**
     * No setters follow, unlike the game's Objective, which can change its display name, render
     * type, auto-update and number format and tells its scoreboard.
     */
    public Objective(Scoreboard scoreboard, String name, ObjectiveCriteria criteria, Component displayName,
                     ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate, NumberFormat numberFormat) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
        this.renderType = renderType;
        this.displayAutoUpdate = displayAutoUpdate;
        this.numberFormat = numberFormat;
    }

    public Scoreboard getScoreboard() { return scoreboard; }

    public String getName() { return name; }

    public ObjectiveCriteria getCriteria() { return criteria; }

    public Component getDisplayName() { return displayName; }

    public ObjectiveCriteria.RenderType getRenderType() { return renderType; }

    public boolean displayAutoUpdate() { return displayAutoUpdate; }

    public NumberFormat numberFormat() { return numberFormat; }
}
