// Stand-in for the game's mutable text (MutableText) under intermediary names: a literal string.
package net.minecraft;

public class class_5250 implements class_2561 {
    private final StringBuilder text;

    public class_5250(String text) {
        this.text = new StringBuilder(text);
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(this.text);
        for (class_2561 s : this.siblings) out.append(s.getString());
        return out.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
    private class_2583 style = class_2583.field_24360;
    private final java.util.List<class_2561> siblings = new java.util.ArrayList<>();

    /** Adds a formatting (colour or bold/italic) to the style. */
    public class_5250 method_27692(class_124 formatting) { this.style = this.style.withFormatting(formatting); return this; }
    /** Sets the style. */
    public class_5250 method_27696(class_2583 style) { this.style = style; return this; }
    /** Sets the colour (RGB). */
    public class_5250 method_54663(int rgb) { this.style = this.style.method_36139(rgb); return this; }
    /** Changes the style by the given function. */
    public class_5250 method_27694(java.util.function.UnaryOperator<class_2583> f) { this.style = f.apply(this.style); return this; }
    /** Appends a text after this one. */
    public class_5250 method_10852(class_2561 sibling) { this.siblings.add(sibling); return this; }
    @Override public class_2583 method_10866() { return style; }
    @Override public java.util.List<class_2561> method_10855() { return siblings; }
    @Override public class_5250 method_27661() {
        class_5250 copy = new class_5250(this.text.toString());
        copy.style = this.style;
        copy.siblings.addAll(this.siblings);
        return copy;
    }


    /** The translation key when the text was made from one. */
    public String translationKey;
}
