// Stand-in for the game's living entity (LivingEntity) under intermediary names.
package net.minecraft;

import java.util.UUID;

public class class_1309 extends class_1297 {
    public class_1309(UUID uuid) {
        super(uuid);
    }
    public int field_6235;
    public float method_17681() { return 0; }
    public boolean method_29504() { return false; }
    public boolean method_31481() { return false; }
    public boolean method_5805() { return false; }
    public boolean method_7325() { return false; }
    public float method_6032() { return 0; }
    public float method_6063() { return 20.0F; }
    public net.minecraft.class_1799 method_31480() { return null; }
    public net.minecraft.class_1799 method_6118(net.minecraft.class_1304 a0) { return net.minecraft.class_1799.field_8037; }
    public boolean method_6059(java.lang.Object a0) { return false; }


}
