// Stand-in for NeoForge's client-command registration event (game bus): one client dispatcher, which the host's
// `/command` input lines run through.
package net.neoforged.neoforge.client.event;

import com.mojang.brigadier.CommandDispatcher;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.neoforged.bus.api.Event;

public class RegisterClientCommandsEvent extends Event {
    /** The client's command tree. */
    public static final CommandDispatcher<CommandSourceStack> DISPATCHER = new CommandDispatcher<>();

    static {
        net.minecraft.client.main.MojangGame.commands(DISPATCHER, CommandSourceStack::new);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() { return DISPATCHER; }

    public CommandBuildContext getBuildContext() { return CommandBuildContext.EMPTY; }
}
