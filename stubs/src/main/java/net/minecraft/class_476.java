// Stand-in for the game class net.minecraft.class_476 (the chest-like container screen) under intermediary names: a
// container screen over its menu.
package net.minecraft;

public class class_476 extends net.minecraft.class_465<net.minecraft.class_1707> {
    public class_476(net.minecraft.class_1707 handler, net.minecraft.class_1661 inventory, net.minecraft.class_2561 title) { super(handler, inventory, title); }
}
