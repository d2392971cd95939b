/*
 * Checks that the subcommand built by ClientHooks.resetCommand resets through the screen
 * registered with configScreen and reports each outcome through the given CommandOutput. A
 * Brigadier dispatcher runs three commands against a Settings screen that knows one part, and each
 * outcome is recorded in order as a prefixed string.
 */
package com.telrario.common.hooks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.telrario.common.config.Resettable;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class ConfigCommandsTest {
    static final class Settings extends Screen implements Resettable {
        Settings() { super(Component.literal("Settings")); }

        public List<String> parts() { return List.of("camera"); }

        /**
         * A null part, from the bare reset, succeeds, and so does "camera"; any other name, such
         * as "sky", gets a failing Result.
         */
        public Result reset(String part) {
            return part == null || part.equals("camera") ? new Result(true, Component.literal("reset " + part))
                    : new Result(false, Component.literal("no part " + part));
        }
    }

    /** TR-J58: the reset subcommand resets through the mod's settings screen and reports through the loader's output. */
    @Test
    void TR_J58_resetCommandReportsThroughTheOutput() throws Exception {
        ClientHooks.configScreen("resettest", parent -> new Settings());
        List<String> said = new ArrayList<>();
        CommandOutput<Object> out = new CommandOutput<>() {
            public void feedback(Object source, Component message) { said.add("ok " + message.getString()); }

            public void error(Object source, Component message) { said.add("error " + message.getString()); }
        };
        CommandDispatcher<Object> d = new CommandDispatcher<>();
        d.register(LiteralArgumentBuilder.literal("resettest").then(ClientHooks.resetCommand("resettest", out)));
        // execute returns the command's result, here 1 after feedback and 0 after an error. The
        // bare reset reaches the screen with a null part, which the message prints as "reset
        // null".
        assertEquals(1, d.execute("resettest reset camera", new Object()));
        assertEquals(0, d.execute("resettest reset sky", new Object()));
        assertEquals(1, d.execute("resettest reset", new Object()));
        assertEquals(List.of("ok reset camera", "error no part sky", "ok reset null"), said);
    }
}
