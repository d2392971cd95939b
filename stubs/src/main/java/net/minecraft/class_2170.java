// Stand-in for the server command manager (CommandManager) under intermediary names: brigadier builders and the registration environment.
package net.minecraft;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

public class class_2170 {
    /** ALL, DEDICATED, INTEGRATED. */
    public enum class_5364 {
        field_25419,
        field_25420,
        field_25421
    }

    public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
        return LiteralArgumentBuilder.literal(literal);
    }

    public static <T> RequiredArgumentBuilder<class_2168, T> method_9244(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }
}
