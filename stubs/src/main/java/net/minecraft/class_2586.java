// Stand-in for a block entity (BlockEntity) under intermediary names.
package net.minecraft;

public class class_2586 {
    public java.lang.Object method_11016() { return null; }

}
