// Stand-in for the game's attribute list (the ones the project reads).
package net.minecraft.world.entity.ai.attributes;

import net.minecraft.core.Holder;

public final class Attributes {
    private Attributes() {}

    public static final Holder<Attribute> BLOCK_INTERACTION_RANGE =
            Holder.direct(new Attribute(4.5));
}
