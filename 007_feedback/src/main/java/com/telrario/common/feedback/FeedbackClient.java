package com.telrario.common.feedback;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.ChatFormatting;

/** The feedback library's own client side: its speaker, and the hidden {@code /telrario-click <id>} command that chat buttons run. */
public final class FeedbackClient {

    /** Speaks for the library itself, e.g. a click on a spent button. */
    public static final Voice VOICE = Voice.of("telrario_feedback", "TelraRio", ChatFormatting.DARK_AQUA);

    private FeedbackClient() {
    }

    /** {@code /telrario-click <id>}: fires the action a {@link Line} button registered under {@code id}. */
    public static <S> LiteralArgumentBuilder<S> clickCommand() {
        return LiteralArgumentBuilder.<S>literal(Actions.COMMAND)
                .then(RequiredArgumentBuilder.<S, Integer>argument("id", IntegerArgumentType.integer())
                        .executes(c -> Actions.click(IntegerArgumentType.getInteger(c, "id"))));
    }
}
