// Stand-in for the game class net.minecraft.class_10034 (a living entity's render state) under intermediary names: the members 017_velratro calls, holding state.
package net.minecraft;

public class class_10034 {
    public double field_53403;
    public boolean field_53413;
    public boolean field_53414;
    public float field_53449;
    public float field_53451;
    public boolean field_53458;
    public net.minecraft.class_572.class_573 field_55304;
    public net.minecraft.class_572.class_573 field_55306;
    public float field_63604;
    /** The name tag drawn over the entity (null: none). */
    public net.minecraft.class_2561 nameTag;
    /** The entity's pose: standing unless the renderer sets another. */
    public class_4050 pose = class_4050.field_18076;
    /** Whether the entity is in this pose. */
    public boolean method_62613(class_4050 pose) { return this.pose == pose; }
}
