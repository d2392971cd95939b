// Stand-in for the client world (ClientWorld) under intermediary names: its vertical section range.
package net.minecraft;

public class class_638 extends class_1937 {
    /** Lowest and highest section Y (a 384-block world from -64). */
    public int method_32891() { return -4; }
    public int method_31597() { return 19; }
    /** Block states set by the start and tests; every other position holds air. */
    public final java.util.Map<class_2338, class_2680> blocks = new java.util.HashMap<>();
    private static final class_2680 AIR = new class_2680(null, true, false, false, null, null);
    public net.minecraft.class_2680 method_8320(net.minecraft.class_2338 pos) { return blocks.getOrDefault(pos, AIR); }
    public void method_2945(int a0, java.lang.Object a1) {}
    public void method_53875(net.minecraft.class_745 a0) {}
    public net.minecraft.class_1297 method_8469(java.lang.Object a0) { return null; }
    /** Entities and players in the world; the start and tests add to them. */
    public final java.util.List<class_1297> entities = new java.util.ArrayList<>();
    public final java.util.List<class_742> players = new java.util.ArrayList<>();
    public long time;
    public Iterable<class_1297> method_18112() { return entities; }
    public long method_8532() { return time; }
    public class_5321<class_1937> method_27983() { return class_1937.field_25179; }
    public java.util.List<class_742> method_18456() { return players; }
    public long method_75260() { return time; }
    public net.minecraft.class_269 method_8428() { return null; }
    public net.minecraft.class_3965 method_17742(net.minecraft.class_3959 a0) { return null; }
    public static class class_5271 {
    }

}
