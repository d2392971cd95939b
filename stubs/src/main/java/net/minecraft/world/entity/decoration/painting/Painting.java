// Stand-in for the game's painting.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.Level;

public class Painting extends HangingEntity {
    /** The variant a painting has until one is set (the game's first, 1×1). */
    private static final Holder<PaintingVariant> FIRST = Holder.direct(new PaintingVariant(1, 1));
    private Holder<PaintingVariant> variant = FIRST;

    public Painting(EntityType<?> type, Level level) { super(type, level); }

    public Holder<PaintingVariant> getVariant() { return variant; }

    public void setVariant(Holder<PaintingVariant> variant) { this.variant = variant; }

    /** The item that places it: a painting of its variant. */
    @Override
    public net.minecraft.world.item.ItemStack getPickResult() {
        net.minecraft.world.item.ItemStack stack = new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.PAINTING);
        stack.set(net.minecraft.core.component.DataComponents.PAINTING_VARIANT, variant);
        return stack;
    }
}
