// Stand-in for the game's status effect kind: beneficial, harmful or neutral.
package net.minecraft.world.effect;

public class MobEffect {
    public enum Category { BENEFICIAL, HARMFUL, NEUTRAL }

    private final Category category;

    public MobEffect(Category category) {
        this.category = category;
    }

    public Category getCategory() { return category; }

    public boolean isBeneficial() { return category == Category.BENEFICIAL; }
}
