// Stand-in for the vertex consumer provider (VertexConsumerProvider) under intermediary names.
package net.minecraft;

public interface class_4597 {
    static net.minecraft.class_4597.class_4598 method_22991(net.minecraft.class_9799 a0) { return new class_4598(); }
    public static class class_4598 implements class_4597 {
        /** The buffers kept apart for their render types, in order. */
        private final java.util.SequencedMap<class_1921, class_9799> field_20953 = new java.util.LinkedHashMap<>();
        /** Vertices added through these buffers since the last take, by render layer name (the stand-in draws nothing). */
        public static final java.util.Map<String, Integer> VERTICES = new java.util.concurrent.ConcurrentHashMap<>();

        public static java.util.Map<String, Integer> take() {
            java.util.Map<String, Integer> out = new java.util.TreeMap<>(VERTICES);
            VERTICES.clear();
            return out;
        }

        public net.minecraft.class_4588 method_73477(net.minecraft.class_1921 a0) {
            return new net.minecraft.class_4588() {
                @Override public net.minecraft.class_4588 method_22918(org.joml.Matrix4f pose, float x, float y, float z) {
                    VERTICES.merge(String.valueOf(a0), 1, Integer::sum);
                    return this;
                }
            };
        }
        public void method_22993() {}
    }

}
