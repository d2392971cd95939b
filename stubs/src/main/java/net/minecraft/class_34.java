// Stand-in for the game class net.minecraft.class_34 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_34 {
    public java.lang.String method_248() { return null; }
    public java.nio.file.Path method_27020() { return null; }
    public net.minecraft.class_1934 method_247() { return null; }
    public boolean method_257() { return false; }
    public java.lang.String method_252() { return null; }
    public boolean method_27021() { return false; }
    public boolean method_33784() { return false; }
    public boolean method_38496() { return false; }
    public long method_249() { return 0; }
    public net.minecraft.class_2561 method_258() { return null; }
    public boolean method_54555() { return false; }
}
