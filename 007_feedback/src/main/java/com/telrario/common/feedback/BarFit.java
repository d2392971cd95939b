package com.telrario.common.feedback;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.ToIntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

/** Fits an action-bar message into a given width, measured by the supplied width function, cutting it with an ellipsis. */
final class BarFit {

    static final String ELLIPSIS = "…";

    private BarFit() {
    }

    /** {@code message} when its measured width fits in {@code maxW}, otherwise the longest whole-codepoint prefix that fits together with the ellipsis, rebuilt in the styles that covered it and ending in "…". A non-positive {@code maxW} means no limit. */
    static Component fit(Component message, int maxW, ToIntFunction<FormattedText> width) {
        if (maxW <= 0 || width.applyAsInt(message) <= maxW) return message;
        List<Style> styles = new ArrayList<>();
        List<String> parts = new ArrayList<>();
        // Flatten into parallel style/text runs. Empty runs are skipped so the two lists stay
        // index-aligned.
        message.visit((style, text) -> {
            if (!text.isEmpty()) {
                styles.add(style);
                parts.add(text);
            }
            return Optional.empty();
        }, Style.EMPTY);
        MutableComponent kept = Component.empty();
        Style last = Style.EMPTY;
        for (int p = 0; p < parts.size(); p++) {
            String text = parts.get(p);
            Style style = styles.get(p);
            int n = 0;
            while (n < text.length()) {
                // Step one code point at a time so a surrogate pair is never split.
                int next = text.offsetByCodePoints(n, 1);
                // Measure the kept prefix, the candidate and an ellipsis together. Whatever is
                // kept therefore still fits once the ellipsis is added.
                MutableComponent probe = kept.copy()
                        .append(Component.literal(text.substring(0, next)).withStyle(style))
                        .append(Component.literal(ELLIPSIS).withStyle(style));
                if (width.applyAsInt(probe) > maxW) break;
                n = next;
            }
            // A run with no codepoint that fits adds nothing and leaves last unchanged. If nothing
            // is kept at all, the ellipsis gets Style.EMPTY.
            if (n > 0) {
                kept.append(Component.literal(text.substring(0, n)).withStyle(style));
                last = style;
            }
            // The first run that does not fit whole ends the cut. If every run fits, kept comes
            // back without an ellipsis.
            if (n < text.length()) return trimEnd(kept, last);
        }
        return kept;
    }

    /** Drops trailing blanks before the ellipsis so the line never ends "word …". */
    private static Component trimEnd(MutableComponent kept, Style last) {
        String plain = kept.getString();
        // Only a trailing plain space triggers the rebuild, but stripTrailing then removes any
        // trailing whitespace.
        if (plain.endsWith(" ")) {
            // Rebuild the styled parts up to the last non-blank character.
            int keep = plain.stripTrailing().length();
            MutableComponent out = Component.empty();
            // A one-element array, so the visitor lambda can count down the characters still to
            // copy.
            int[] left = {keep};
            kept.visit((style, text) -> {
                // Once keep characters are copied, later runs are skipped.
                if (left[0] <= 0) return Optional.empty();
                String t = text.length() <= left[0] ? text : text.substring(0, left[0]);
                left[0] -= t.length();
                if (!t.isEmpty()) out.append(Component.literal(t).withStyle(style));
                return Optional.empty();
            }, Style.EMPTY);
            kept = out;
        }
        return kept.append(Component.literal(ELLIPSIS).withStyle(last));
    }
}
