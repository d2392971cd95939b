// Stand-in for the game class net.minecraft.class_32 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_32 {
    public java.lang.Object method_235() { return null; }
    public java.lang.Object method_43417(java.lang.Object a0) { return null; }
    public static net.minecraft.class_32.class_5143 method_27002(java.lang.Object a0) { return null; }
    public static java.nio.file.Path method_19636() { return null; }
    public static class class_5143 {
        public void method_27015() {}
    }
}
