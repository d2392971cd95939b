// Stand-in for the game's text component: its own text (literal, or a translation key with arguments), a style and siblings.
package net.minecraft.network.chat;

import java.util.List;

public interface Component extends FormattedText {
    Style getStyle();

    List<Component> getSiblings();

    /** This component's own text, without siblings. */
    String ownText();

    MutableComponent copy();

    default MutableComponent plainCopy() { return MutableComponent.create(ownText(), getStyle()); }

    /** Every piece of text with its style resolved against its parents, in reading order. */
    default void visitStyled(java.util.function.BiConsumer<Style, String> visitor, Style parent) {
        Style s = getStyle().applyTo(parent);
        visitor.accept(s, ownText());
        for (Component c : getSiblings()) c.visitStyled(visitor, s);
    }

    @Override
    default <T> java.util.Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parent) {
        Style s = getStyle().applyTo(parent);
        java.util.Optional<T> r = consumer.accept(s, ownText());
        if (r.isPresent()) return r;
        for (Component c : getSiblings()) {
            r = c.visit(consumer, s);
            if (r.isPresent()) return r;
        }
        return java.util.Optional.empty();
    }

    @Override
    default String getString() {
        StringBuilder b = new StringBuilder(ownText());
        for (Component c : getSiblings()) b.append(c.getString());
        return b.toString();
    }

    /** A translation key with its fallback and arguments, or the literal text. */
    default ComponentContents getContents() {
        if (this instanceof MutableComponent k && k.keybindName() != null) return new net.minecraft.network.chat.contents.KeybindContents(k.keybindName());
        return this instanceof MutableComponent m && m.getTranslationKey() != null
            ? new net.minecraft.network.chat.contents.TranslatableContents(m.getTranslationKey(), m.ownFallback(), m.getArgs())
            : new net.minecraft.network.chat.contents.PlainTextContents(ownText());
    }

    /** The text as one styled line, ready to draw. */
    default net.minecraft.util.FormattedCharSequence getVisualOrderText() {
        java.util.List<net.minecraft.util.FormattedCharSequence> parts = new java.util.ArrayList<>();
        visitStyled((style, text) -> parts.add(net.minecraft.util.FormattedCharSequence.forward(text, style)), Style.EMPTY);
        return net.minecraft.util.FormattedCharSequence.composite(parts);
    }

    static MutableComponent empty() { return MutableComponent.create("", Style.EMPTY); }

    static MutableComponent keybind(String name) { return MutableComponent.keybind(name); }

    static MutableComponent literal(String text) { return MutableComponent.create(text, Style.EMPTY); }

    static Component nullToEmpty(String text) { return text == null ? empty() : literal(text); }

    static MutableComponent translatable(String key) { return MutableComponent.translatable(key, key); }

    static MutableComponent translatable(String key, Object... args) { return MutableComponent.translatable(key, key, args); }

    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return MutableComponent.translatable(key, fallback, args);
    }
}
