// Stand-in for the game class net.minecraft.class_11684 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public class class_11684 {
    public net.minecraft.class_11661 method_73003() { return null; }
    public void method_73002() {}
}
