// Stand-in for the game's mutable text (MutableText) under intermediary names: a literal string.
package net.minecraft;

public class class_5250 implements class_2561 {
    private final StringBuilder text;

    public class_5250(String text) {
        this.text = new StringBuilder(text);
    }

    @Override
    public String getString() {
        return this.text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
    public java.lang.Object method_27692(java.lang.Object a0) { return null; }
    public java.lang.Object method_27696(net.minecraft.class_2583 a0) { return null; }
    public java.lang.Object method_54663(int a0) { return null; }
    public java.lang.Object method_10852(java.lang.Object a0) { return null; }

}
