// Stand-in for the game class net.minecraft.class_11256 (a GUI element drawn by a special renderer) under intermediary names: its bounds.
package net.minecraft;

public interface class_11256 {
    float comp_4133();
    int comp_4122();
    int comp_4123();
    int comp_4124();
    int comp_4125();
    class_8030 comp_4128();
    class_8030 comp_4274();

    /** The screen rectangle of these corners, clipped to the scissor area when one is given. */
    static class_8030 method_71535(int x0, int y0, int x1, int y1, class_8030 scissor) {
        class_8030 r = new class_8030(x0, y0, x1 - x0, y1 - y0);
        return scissor == null ? r : r.intersection(scissor);
    }
}
