// Stand-in for the game's command build context (registry lookups for argument types); the client commands here need none.
package net.minecraft.commands;

public interface CommandBuildContext {
    CommandBuildContext EMPTY = new CommandBuildContext() { };
}
