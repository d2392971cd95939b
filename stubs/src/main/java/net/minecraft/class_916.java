// Stand-in for the game class net.minecraft.class_916 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_916 {
    /** Fills the render state from the item entity; the stand-in leaves it as it is. */
    public void method_62470(net.minecraft.class_1542 entity, net.minecraft.class_10039 state, float delta) {}
    /** Draws the dropped item; the stand-in draws nothing. */
    public void method_3996(net.minecraft.class_10039 state, net.minecraft.class_4587 pose, net.minecraft.class_11659 buffers, net.minecraft.class_12075 outline) {}
    public static void method_67984(net.minecraft.class_4587 a0, net.minecraft.class_11659 a1, java.lang.Object a2, net.minecraft.class_10039 a3, net.minecraft.class_5819 a4) {}
}
