// Stand-in for the player renderer (AvatarRenderer) under intermediary names: the player's render state and model; it draws nothing.
package net.minecraft;

public class class_1007 extends class_922 {
    private final class_591 model = new class_591();
    /** The state of the last player drawn. */
    public class_10055 state;

    /** Draws a player: its state from the entity (its name tag when it shows), the model posed for it (nothing is drawn). */
    public void render(class_742 player, double distanceSq) {
        class_10055 s = new class_10055();
        s.field_53528 = player.method_5628();
        s.nameTag = method_4055(player, distanceSq) ? player.method_5476() : null;
        s.field_55304 = arm(player.method_6118(class_1304.field_6173));
        s.field_55306 = arm(player.method_6118(class_1304.field_6171));
        model.method_62110(s);
        state = s;
    }

    /** An arm's pose from what its hand holds: empty, or holding an item. */
    private static class_572.class_573 arm(class_1799 held) {
        return held.method_7960() ? class_572.class_573.field_3409 : class_572.class_573.field_3410;
    }

    public java.lang.Object method_4220(net.minecraft.class_4587 a0, net.minecraft.class_11659 a1, int a2, net.minecraft.class_2960 a3, java.lang.Object a4) { return null; }
    public java.lang.Object method_4221(net.minecraft.class_4587 a0, net.minecraft.class_11659 a1, int a2, net.minecraft.class_2960 a3, java.lang.Object a4) { return null; }
}
