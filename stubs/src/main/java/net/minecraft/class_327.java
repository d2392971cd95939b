// Stand-in for the text renderer (TextRenderer) under intermediary names: 6 pixels per character, 9 per line.
package net.minecraft;

public class class_327 {
    public final int field_2000 = 9;

    public int method_1727(String text) {
        return text.length() * 6;
    }
    public float method_27525(net.minecraft.class_5250 a0) { return 0; }
    /** The font a text is drawn in: the given one (the stand-in draws every font alike). */
    public class_11719 method_72732(class_11719 font) { return font; }


}
