// Stand-in for the chest block entity (ChestBlockEntity) under intermediary names.
package net.minecraft;

public class class_2595 extends class_2586 {
    public class_2595(class_2338 pos) { super(pos); }
}
