// Stand-in for the game's text component (Text) under intermediary names: holds its literal string.
package net.minecraft;

public interface class_2561 {
    /** A literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** The plain string of this text. */
    String getString();
    default java.lang.Object method_27661() { return null; }
    static net.minecraft.class_2561 method_43471(java.lang.String a0) { return null; }
    static net.minecraft.class_5250 method_43473() { return null; }
    static java.lang.Object method_10851() { return null; }

}
