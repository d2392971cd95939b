// Stand-in for the game's mutable text component.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final String text;
    private final String translationKey;
    private final Object[] args;
    private Style style;
    private final List<Component> siblings = new ArrayList<>();

    private MutableComponent(String text, String translationKey, Object[] args, Style style) {
        this.text = text;
        this.translationKey = translationKey;
        this.args = args;
        this.style = style;
    }

    public static MutableComponent create(String text, Style style) { return new MutableComponent(text, null, new Object[0], style); }

    /** A translated text: the language's entry for the key (else the fallback), with %s / %n$s filled from the arguments. */
    static MutableComponent translatable(String key, String fallback, Object... args) {
        return new MutableComponent(fallback, key, args == null ? new Object[0] : args, Style.EMPTY);
    }

    /** The key mapping a keybind component shows, or null. */
    private String keybind;

    public String keybindName() { return keybind; }

    /**
     * The shown text is the mapping's name itself, where the game shows the key the mapping is
     * bound to.
     */
    static MutableComponent keybind(String name) {
        MutableComponent c = new MutableComponent(name, null, new Object[0], Style.EMPTY);
        c.keybind = name;
        return c;
    }

    /** A component holding these contents (literal, translated or a key binding). */
    public static MutableComponent create(ComponentContents contents) {
        // Contents other than these three throw here, while the game accepts any contents.
        return switch (contents) {
            case net.minecraft.network.chat.contents.TranslatableContents t -> translatable(t.getKey(), t.getFallback(), t.getArgs());
            case net.minecraft.network.chat.contents.KeybindContents k -> keybind(k.getName());
            case net.minecraft.network.chat.contents.PlainTextContents p -> create(p.text(), Style.EMPTY);
            default -> throw new IllegalArgumentException("unknown contents " + contents);
        };
    }

    public String getTranslationKey() { return translationKey; }

    public Object[] getArgs() { return args; }

    /** The text shown for a translation key the language lacks. */
    public String ownFallback() { return text; }

    @Override
    public String ownText() {
        if (translationKey == null) return text;
        String pattern = net.minecraft.locale.Language.getInstance().getOrDefault(translationKey, text);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c == '%' && i + 1 < pattern.length()) {
                int j = i + 1;
                int index = -1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j > i + 1 && j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    i = j + 1;
                } else if (pattern.charAt(i + 1) == 's') {
                    index = next++;
                    i++;
                } else if (pattern.charAt(i + 1) == '%') {
                    out.append('%');
                    i++;
                    continue;
                }
                if (index >= 0) {
                    Object a = index < args.length ? args[index] : "";
                    // A component argument is flattened to its plain string, so its style is lost,
                    // while in the game it keeps its style inside the result.
                    out.append(a instanceof Component comp ? comp.getString() : String.valueOf(a));
                    continue;
                }
            }
            out.append(c);
        }
        return out.toString();
    }

    @Override
    public Style getStyle() { return style; }

    @Override
    public List<Component> getSiblings() { return siblings; }

    @Override
    public MutableComponent copy() {
        MutableComponent c = new MutableComponent(text, translationKey, args, style);
        c.keybind = keybind;
        c.siblings.addAll(siblings);
        return c;
    }

    public MutableComponent setStyle(Style style) {
        this.style = style;
        return this;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) { return append(Component.literal(text)); }

    public MutableComponent withStyle(Style s) {
        this.style = s.applyTo(style);
        return this;
    }

    public MutableComponent withStyle(UnaryOperator<Style> op) {
        this.style = op.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting... formats) {
        this.style = style.applyFormats(formats);
        return this;
    }

    public MutableComponent withColor(int rgb) {
        this.style = style.withColor(rgb);
        return this;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent m && Objects.equals(text, m.text) && Objects.equals(translationKey, m.translationKey)
            && java.util.Arrays.equals(args, m.args) && style.equals(m.style) && siblings.equals(m.siblings);
    }

    @Override
    public int hashCode() { return Objects.hash(text, translationKey, style, siblings); }

    @Override
    public String toString() { return getString(); }
}
