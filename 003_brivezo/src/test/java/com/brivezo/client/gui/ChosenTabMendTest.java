/*
 * Checks the tab-button mixin inside the game classes as the Knot loader defines them with the
 * mod's mixin config. One selected TabButton draws into two extractors: once with a ChatScreen
 * open and once with the mod's MigrationScreen open. The sprites each extractor records are then
 * compared. The vanilla selected-tab sprite is expected over the chat screen, and Vanilla.EMPTY
 * over the mod's screen.
 */
package com.brivezo.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class ChosenTabMendTest {
    /** The mod's mixin config, as the loader applies it; one loader a run, so every test asks for the same config. */
    static final ClassLoader KNOT = KnotClassLoader.get("buildprint.mixins.json");

    /**
     * Loads and initialises a class through KNOT, so the config's mixins are applied to it.
     */
    static Class<?> c(String name) throws ClassNotFoundException {
        return Class.forName(name, true, KNOT);
    }

    @Test
    @DisplayName("BA-F5 / BA-J25: with the tab mixin applied, the selected vanilla tab is blank over our screens only")
    void selectedTabOverOurScreens() throws Exception {
        // The game as that loader defines it: the tab, the screens and the drawing all come from it.
        Class<?> component = c("net.minecraft.network.chat.Component"), screen = c("net.minecraft.client.gui.screens.Screen");
        Class<?> tab = c("net.minecraft.client.gui.components.TabButton"), gfx = c("net.minecraft.client.gui.GuiGraphicsExtractor");
        // A 40×20 tab labelled "Tab".
        Object button = tab.getConstructor(component, int.class, int.class)
                .newInstance(component.getMethod("literal", String.class).invoke(null, "Tab"), 40, 20);
        tab.getMethod("setSelected", boolean.class).invoke(button, true);
        Object minecraft = c("net.minecraft.client.Minecraft").getMethod("getInstance").invoke(null);
        Object gui = minecraft.getClass().getField("gui").get(minecraft);
        // setScreen is looked up on the loaded gui's class and reused for all three switches.
        var setScreen = gui.getClass().getMethod("setScreen", screen);

        setScreen.invoke(gui, c("net.minecraft.client.gui.screens.ChatScreen").getConstructor(String.class).newInstance(""));
        Object other = gfx.getConstructor(int.class, int.class).newInstance(320, 240);
        tab.getMethod("extractRenderState", gfx, int.class, int.class, float.class).invoke(button, other, 0, 0, 0f);
        // MigrationScreen is loaded by name through KNOT so it comes from the same loader as gui.
        // Its parent screen is null.
        setScreen.invoke(gui, c(MigrationScreen.class.getName()).getConstructor(screen).newInstance((Object) null));
        Object ours = gfx.getConstructor(int.class, int.class).newInstance(320, 240);
        tab.getMethod("extractRenderState", gfx, int.class, int.class, float.class).invoke(button, ours, 0, 0, 0f);
        // Clears the screen again so later tests start without one.
        setScreen.invoke(gui, (Object) null);

        // The sprites field lists what was drawn, and is compared in its string form.
        assertEquals("[minecraft:widget/tab_selected]", gfx.getField("sprites").get(other).toString());
        assertEquals(List.of(c("com.telrario.common.ui.vanilla.Vanilla").getField("EMPTY").get(null)).toString(),
                gfx.getField("sprites").get(ours).toString());
    }
}
