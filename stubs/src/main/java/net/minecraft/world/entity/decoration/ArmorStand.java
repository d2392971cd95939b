// Stand-in for the game's armour stand.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    private boolean small, showArms, noBasePlate;

    public ArmorStand(EntityType<?> type, Level level) { super(type, level); }

    public boolean isSmall() { return small; }

    public boolean showArms() { return showArms; }

    public boolean showBasePlate() { return !noBasePlate; }
}
