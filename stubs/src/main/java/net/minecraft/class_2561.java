// Stand-in for the game's text component (Text) under intermediary names: holds its literal string.
package net.minecraft;

public interface class_2561 {
    /** A literal text. */
    static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /** The plain string of this text. */
    String getString();
    /** A mutable copy. */
    default class_5250 method_27661() { return new class_5250(getString()); }
    /** Its style. */
    default class_2583 method_10866() { return class_2583.field_24360; }
    /** Texts appended after it. */
    default java.util.List<class_2561> method_10855() { return java.util.List.of(); }
    /** A translatable text: it reads as the language's text for its key (the key itself where there is none). */
    static class_5250 method_43471(java.lang.String key) { class_5250 t = new class_5250(net.minecraft.locale.Language.getInstance().getOrDefault(key)); t.translationKey = key; return t; }
    /** An empty text. */
    static class_5250 method_43473() { return new class_5250(""); }
    /** What the text holds: a translatable text gives its key as class_2588. */
    default java.lang.Object method_10851() { return this instanceof class_5250 m && m.translationKey != null ? new class_2588(m.translationKey) : null; }


}
