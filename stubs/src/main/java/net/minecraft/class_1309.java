// Stand-in for the game's living entity (LivingEntity) under intermediary names.
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    public class_1309(UUID uuid) {
        super(uuid);
    }
    /** Health points (20 is full; the server's entity data and the start's commands set it), the ticks it still shows
     *  being hurt (10 after a hit, counting down each tick), and whether it was taken out of the world. */
    public float health = 20.0F;
    public int field_6235;
    public boolean removed;
    public float method_17681() { return 0; }
    /** Dead: no health left. */
    public boolean method_29504() { return health <= 0; }
    public boolean method_31481() { return removed; }
    public boolean method_5805() { return !removed && health > 0; }
    public boolean method_7325() { return false; }
    public float method_6032() { return health; }
    public float method_6063() { return 20.0F; }
    /** One tick: it ages and its hurt time counts down. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (field_6235 > 0) field_6235--;
    }
    /** The stack picking it gives: its kind's spawn egg, else an empty stack. */
    public net.minecraft.class_1799 method_31480() {
        class_1792 egg = kind == null ? null : class_7923.field_41178.method_63535(class_2960.method_60656(kind.method_12832() + "_spawn_egg"));
        return egg == null || egg == class_1802.field_8162 ? class_1799.field_8037 : new class_1799(egg);
    }
    public net.minecraft.class_1799 method_6118(net.minecraft.class_1304 a0) { return net.minecraft.class_1799.field_8037; }
    public boolean method_6059(java.lang.Object a0) { return false; }


}
