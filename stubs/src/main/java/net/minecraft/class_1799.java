// Stand-in for the game class net.minecraft.class_1799 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_1799 {
    public static com.mojang.serialization.Codec<net.minecraft.class_1799> field_24671;
    public static net.minecraft.class_1799 field_8037;
    public class_1799(net.minecraft.class_1792 a0) {}
    public class_1799(net.minecraft.class_1792 a0, int a1) {}
    protected class_1799() {}
    public boolean method_7960() { return false; }
    public net.minecraft.class_2561 method_7964() { return null; }
    public net.minecraft.class_1792 method_7909() { return null; }
    public int method_7947() { return 0; }
    public boolean method_7963() { return false; }
    public int method_7936() { return 0; }
    public int method_7919() { return 0; }
    public static boolean method_31577(net.minecraft.class_1799 a0, net.minecraft.class_1799 a1) { return false; }
    public net.minecraft.class_1799 method_7972() { return null; }
    public static boolean method_7984(net.minecraft.class_1799 a0, net.minecraft.class_1799 a1) { return false; }
    public float method_7924(net.minecraft.class_2680 a0) { return 0; }
    public boolean method_7951(net.minecraft.class_2680 a0) { return false; }
    public boolean method_31574(net.minecraft.class_1792 a0) { return false; }
    public void method_57379(java.lang.Object a0, java.lang.Object a1) {}
    public net.minecraft.class_9290 method_58694(java.lang.Object a0) { return null; }
    public boolean method_31573(java.lang.Object a0) { return false; }
    public boolean method_57826(java.lang.Object a0) { return false; }
    public int method_7935(java.lang.Object a0) { return 0; }
}
