// Stand-in for the game's painting.
package net.minecraft.world.entity.decoration.painting;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.decoration.HangingEntity;
import net.minecraft.world.level.Level;

public class Painting extends HangingEntity {
    private Holder<PaintingVariant> variant;

    public Painting(EntityType<?> type, Level level) { super(type, level); }

    public Holder<PaintingVariant> getVariant() { return variant; }

    public void setVariant(Holder<PaintingVariant> variant) { this.variant = variant; }
}
