package com.telrario.common.feedback;

import net.minecraft.ChatFormatting;

/** The shared colours of chat output: values, commands, faint chrome, buttons, links and usage hints. */
public final class Palette {

    /** A value that stands out: a name, a path, a count. */
    public static final ChatFormatting VALUE = ChatFormatting.YELLOW;
    /** A command the player can type. */
    public static final ChatFormatting COMMAND = ChatFormatting.AQUA;
    /** Rules, separators and hints. */
    public static final ChatFormatting FAINT = ChatFormatting.DARK_GRAY;
    /** A press-to-run button. */
    public static final ChatFormatting BUTTON = ChatFormatting.GREEN;
    /** A button for a destructive action. */
    public static final ChatFormatting DANGER = ChatFormatting.RED;
    /** A link that runs, suggests or opens something. */
    public static final ChatFormatting LINK = ChatFormatting.BLUE;
    /** A command's usage beside its name. */
    public static final ChatFormatting ARGS = ChatFormatting.GRAY;

    private Palette() {
    }
}
