// Stand-in for a block entity (BlockEntity) under intermediary names: its position.
package net.minecraft;

public class class_2586 {
    private final class_2338 pos;

    public class_2586(class_2338 pos) { this.pos = pos; }

    public net.minecraft.class_2338 method_11016() { return pos; }


}
