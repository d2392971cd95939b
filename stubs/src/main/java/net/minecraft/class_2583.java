// Stand-in for the game class net.minecraft.class_2583 under intermediary names: the members 017_velratro calls, holding state, neutral return values.
package net.minecraft;

public final class class_2583 {
    /** The empty style. */
    public static final class_2583 field_24360 = new class_2583(null, false, false, null);
    private final Integer color;
    private final boolean bold, italic;
    private final class_11719 font;

    private class_2583(Integer color, boolean bold, boolean italic, class_11719 font) {
        this.color = color; this.bold = bold; this.italic = italic; this.font = font;
    }

    /** RGB colour or null. */
    public Integer color() { return color; }
    public boolean method_10984() { return bold; }
    public boolean method_10966() { return italic; }
    public class_2583 method_10982(boolean bold) { return new class_2583(color, bold, italic, font); }
    public class_2583 method_27704(class_11719 font) { return new class_2583(color, bold, italic, font); }
    /** The font (null: default). */
    public class_11719 method_27708() { return font; }
    public class_2583 method_36139(int rgb) { return new class_2583(rgb & 0xFFFFFF, bold, italic, font); }
    /** With a formatting code applied: a colour replaces the colour, bold and italic are added. */
    public class_2583 withFormatting(class_124 f) {
        if (f.colour != null) return new class_2583(f.colour, bold, italic, font);
        return new class_2583(color, bold || f == class_124.field_1067, italic || f == class_124.field_1056, font);
    }
}
