// Stand-in for the game's fluid state: a fluid, its amount (1..8) and whether it is a source.
package net.minecraft.world.level.material;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public final class FluidState {
    private final Fluid type;
    private final int amount;
    private final boolean source;

    public FluidState(Fluid type, int amount, boolean source) {
        this.type = type;
        this.amount = amount;
        this.source = source;
    }

    public Fluid getType() { return type; }

    public boolean isEmpty() { return type == Fluids.EMPTY; }

    public boolean isSource() { return source; }

    public int getAmount() { return amount; }

    public boolean isFull() { return amount == 8; }

    public float getOwnHeight() { return amount / 9f; }

    public boolean is(Fluid f) { return type == f; }

    public boolean is(TagKey<Fluid> tag) { return type.is(tag); }

    public boolean isSourceOfType(Fluid f) { return source && type == f; }

    public BlockState createLegacyBlock() { return type.createLegacyBlock(this); }

    /**
     * Compares type, amount and source by value; the game's fluid states are shared instances, one
     * per combination, and compare by identity.
     */
    @Override
    public boolean equals(Object o) { return o instanceof FluidState f && f.type == type && f.amount == amount && f.source == source; }

    @Override
    public int hashCode() { return type.hashCode() * 31 + amount * 2 + (source ? 1 : 0); }

    @Override
    public String toString() { return type + "{amount=" + amount + (source ? ", source" : "") + "}"; }
}
