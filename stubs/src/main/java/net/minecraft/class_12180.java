// Stand-in for the game class net.minecraft.class_12180 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_12180 {
    /** Gizmos emitted since the last {@link #take()} (the world pass of a frame). */
    public static final java.util.List<class_12178> EMITTED = new java.util.ArrayList<>();

    private static class_12178 emit(String kind, class_243... points) {
        class_12178 g = new class_12178(kind, java.util.List.of(points));
        EMITTED.add(g);
        return g;
    }

    public static java.util.List<class_12178> take() {
        java.util.List<class_12178> out = new java.util.ArrayList<>(EMITTED);
        EMITTED.clear();
        return out;
    }

    /** A line. */
    public static class_12178 method_75546(class_243 a, class_243 b, int argb, float width) { return emit("line", a, b); }
    /** A box. */
    public static class_12178 method_75541(class_238 box, class_12179 style) {
        return emit("cuboid", new class_243(box.field_1323, box.field_1322, box.field_1321), new class_243(box.field_1320, box.field_1325, box.field_1324));
    }
    /** A quad. */
    public static class_12178 method_75547(class_243 a, class_243 b, class_243 c, class_243 d, class_12179 style) { return emit("quad", a, b, c, d); }
    /** A text label. */
    public static net.minecraft.class_12178 method_75552(java.lang.String a0, java.lang.Object a1, int a2, int a3, float a4) { return emit("text " + a0); }
    /** A text label at a position: text the frame draws (in the world). */
    public static net.minecraft.class_12178 method_75551(java.lang.String a0, net.minecraft.class_243 a1, net.minecraft.class_12187.class_12188 a2) {
        net.minecraft.client.main.Host.text(a0);
        return emit("text " + a0, a1);
    }
}
