// Stand-in for the game class net.minecraft.class_3965 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_3965 extends class_239 {
    private Object hitPos, side;
    private net.minecraft.class_2338 blockPos;

    private boolean miss;

    /** A hit on a block: the point, the face, the block. */
    public class_3965(java.lang.Object a0, java.lang.Object a1, net.minecraft.class_2338 a2, boolean a3) { hitPos = a0; side = a1; blockPos = a2; }
    protected class_3965() {}

    /** A ray that hit nothing: its end and the cell there. */
    public static class_3965 miss(class_243 end, class_2338 cell) {
        class_3965 m = new class_3965(end, class_2350.field_11036, cell, false);
        m.miss = true;
        return m;
    }

    /** A block hit, or a miss. */
    public java.lang.Object method_17783() { return miss ? class_240.field_1333 : class_240.field_1332; }
    public net.minecraft.class_2338 method_17777() { return blockPos; }
    public net.minecraft.class_2350 method_17780() { return side instanceof net.minecraft.class_2350 d ? d : null; }
    public net.minecraft.class_243 method_17784() { return hitPos instanceof net.minecraft.class_243 p ? p : null; }

}
