package com.telrario.common.feedback;

import net.minecraft.ChatFormatting;

/** The four tones a {@link Voice} speaks in: the colour of a chat line and of an action-bar status. */
public enum Tone {
    INFO(ChatFormatting.GRAY, ChatFormatting.WHITE),
    SUCCESS(ChatFormatting.GREEN, ChatFormatting.GREEN),
    WARNING(ChatFormatting.GOLD, ChatFormatting.YELLOW),
    ERROR(ChatFormatting.RED, ChatFormatting.RED);

    /** Colour of a chat line in this tone. */
    public final ChatFormatting chat;
    /** Colour of an action-bar status in this tone. */
    public final ChatFormatting bar;

    Tone(ChatFormatting chat, ChatFormatting bar) {
        this.chat = chat;
        this.bar = bar;
    }
}
