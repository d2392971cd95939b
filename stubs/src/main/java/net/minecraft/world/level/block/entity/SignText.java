// Stand-in for the game's text of one sign face (26.2 shape): four lines, a dye colour and the glow flag, with its NBT codec.
package net.minecraft.world.level.block.entity;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

public class SignText {
    /** {messages:[4 lines], color:"black", has_glowing_text:0b}; a line is a string or a {text:…}, {translate:…[, fallback:…]} or {keybind:…} compound. */
    public static final Codec<SignText> CODEC = Codec.of(NbtOps.INSTANCE, (ops, tag) -> {
        CompoundTag c = (CompoundTag) tag;
        Component[] lines = new Component[4];
        ListTag list = c.getListOrEmpty("messages");
        for (int i = 0; i < 4; i++) lines[i] = i < list.size() ? line(list.get(i)) : Component.empty();
        return new SignText(lines, DyeColor.byName(c.getStringOr("color", "black"), DyeColor.BLACK),
            c.getBooleanOr("has_glowing_text", false));
    }, (ops, text) -> {
        CompoundTag c = new CompoundTag();
        ListTag list = new ListTag();
        for (Component m : text.messages) list.add(tag(m));
        c.put("messages", list);
        c.putString("color", text.color.getName());
        c.putBoolean("has_glowing_text", text.hasGlowingText);
        return (Tag) c;
    });

    private final Component[] messages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() {
        this(new Component[] {Component.empty(), Component.empty(), Component.empty(), Component.empty()}, DyeColor.BLACK, false);
    }

    public SignText(Component[] messages, DyeColor color, boolean hasGlowingText) {
        this.messages = messages;
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    private static Component line(Tag tag) {
        if (!(tag instanceof CompoundTag c)) return Component.literal(tag.asString().orElse(""));
        String key = c.getStringOr("translate", null);
        if (key != null) return c.contains("fallback") ? Component.translatableWithFallback(key, c.getStringOr("fallback", "")) : Component.translatable(key);
        return c.contains("keybind") ? Component.keybind(c.getStringOr("keybind", "")) : Component.literal(c.getStringOr("text", ""));
    }

    /** A line as its tag: a translatable or keybind line keeps its key (and fallback), any other is its text. */
    private static Tag tag(Component line) {
        CompoundTag c = new CompoundTag();
        if (line.getContents() instanceof net.minecraft.network.chat.contents.TranslatableContents t) {
            c.putString("translate", t.getKey());
            if (t.getFallback() != null && !t.getFallback().equals(t.getKey())) c.putString("fallback", t.getFallback());
        } else if (line.getContents() instanceof net.minecraft.network.chat.contents.KeybindContents k) {
            c.putString("keybind", k.getName());
        } else {
            // Any other line is saved as its plain string, so its style and appended parts are
            // lost, unlike the game's component codec, which keeps them.
            return StringTag.valueOf(line.getString());
        }
        return c;
    }

    /**
     * The filtered flag is ignored, so one set of lines serves both cases, while the game's sign
     * text keeps filtered lines separate.
     */
    public Component getMessage(int index, boolean filtered) { return messages[index]; }

    public Component[] getMessages(boolean filtered) { return messages.clone(); }

    public DyeColor getColor() { return color; }

    public boolean hasGlowingText() { return hasGlowingText; }
}
