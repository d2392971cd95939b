// Stand-in for a block entity (BlockEntity) under intermediary names.
package net.minecraft;

public class class_2586 {
    public net.minecraft.class_2338 method_11016() { return null; }


}
