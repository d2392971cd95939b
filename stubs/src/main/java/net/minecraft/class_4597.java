// Stand-in for the vertex consumer provider (VertexConsumerProvider) under intermediary names.
package net.minecraft;

public interface class_4597 {
    static net.minecraft.class_4597.class_4598 method_22991(net.minecraft.class_9799 a0) { return null; }
    public static class class_4598 {
        public net.minecraft.class_4588 method_73477(net.minecraft.class_1921 a0) { return null; }
        public void method_22993() {}
    }

}
