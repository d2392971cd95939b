// Stand-in for the game's armour stand.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class ArmorStand extends LivingEntity {
    /**
     * With no setters these stay false, so every stand is full size, armless and has a base plate,
     * whereas the game reads them from saved flags.
     */
    private boolean small, showArms, noBasePlate;

    public ArmorStand(EntityType<?> type, Level level) { super(type, level); }

    /** The item that places it: an armour stand. */
    @Override
    public net.minecraft.world.item.ItemStack getPickResult() {
        return new net.minecraft.world.item.ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.withDefaultNamespace("armor_stand")));
    }

    public boolean isSmall() { return small; }

    public boolean showArms() { return showArms; }

    public boolean showBasePlate() { return !noBasePlate; }

    public net.minecraft.core.Rotations headPose = new net.minecraft.core.Rotations(0f, 0f, 0f);
    public net.minecraft.core.Rotations bodyPose = new net.minecraft.core.Rotations(0f, 0f, 0f);
    public net.minecraft.core.Rotations leftArmPose = new net.minecraft.core.Rotations(-10f, 0f, -10f);
    public net.minecraft.core.Rotations rightArmPose = new net.minecraft.core.Rotations(-15f, 0f, 10f);
    public net.minecraft.core.Rotations leftLegPose = new net.minecraft.core.Rotations(-1f, 0f, -1f);
    public net.minecraft.core.Rotations rightLegPose = new net.minecraft.core.Rotations(1f, 0f, 1f);

    public net.minecraft.core.Rotations getHeadPose() { return headPose; }

    public net.minecraft.core.Rotations getBodyPose() { return bodyPose; }

    public net.minecraft.core.Rotations getLeftArmPose() { return leftArmPose; }

    public net.minecraft.core.Rotations getRightArmPose() { return rightArmPose; }

    public net.minecraft.core.Rotations getLeftLegPose() { return leftLegPose; }

    public net.minecraft.core.Rotations getRightLegPose() { return rightLegPose; }
}
