// Stand-in for the game's animal (AnimalEntity) under intermediary names: a living entity.
package net.minecraft;

public class class_1429 extends net.minecraft.class_1309 {
    public class_1429(java.util.UUID uuid) { super(uuid); }
}
