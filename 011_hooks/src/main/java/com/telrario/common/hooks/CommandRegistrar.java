package com.telrario.common.hooks;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandBuildContext;

/** Adds a mod's client commands to the loader's dispatcher; {@code out} reports to the command's source. */
@FunctionalInterface
public interface CommandRegistrar {
    <S> void register(CommandDispatcher<S> dispatcher, CommandBuildContext context, CommandOutput<S> out);
}
