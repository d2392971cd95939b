// Stand-in for the game's formatted text: anything with a plain string form.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    /** Visits the text piece by piece with its style; stops at the first piece whose answer is present. */
    default <T> java.util.Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
        return consumer.accept(style, getString());
    }

    interface StyledContentConsumer<T> {
        java.util.Optional<T> accept(Style style, String text);
    }
}
