package com.brivezo.client.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrario.common.ui.vanilla.Vanilla;

import java.util.List;

import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.DisplayName;
import org.junit.jupiter.api.Test;

class ChosenTabMendTest {

    @Test
    @DisplayName("BA-F5 / BA-J25: with the tab mixin applied, the selected vanilla tab is blank over our screens only")
    void selectedTabOverOurScreens() throws Exception {
        // The tab button class as the game loads it: through the mixin-applying loader.
        Class<?> tab = Class.forName("net.minecraft.client.gui.components.TabButton", true,
                KnotClassLoader.get("ba-mends.mixins.json"));
        Object button = tab.getConstructor(Component.class, int.class, int.class).newInstance(Component.literal("Tab"), 40, 20);
        tab.getMethod("setSelected", boolean.class).invoke(button, true);
        var draw = tab.getMethod("extractRenderState", GuiGraphicsExtractor.class, int.class, int.class, float.class);

        Minecraft.getInstance().gui.setScreen(new Screen(Component.literal("Other")) {});
        GuiGraphicsExtractor other = new GuiGraphicsExtractor(320, 240);
        draw.invoke(button, other, 0, 0, 0f);
        Minecraft.getInstance().gui.setScreen(new Screen(Component.translatable("buildprint.menu.title")) {});
        GuiGraphicsExtractor ours = new GuiGraphicsExtractor(320, 240);
        draw.invoke(button, ours, 0, 0, 0f);
        Minecraft.getInstance().gui.setScreen(null);

        assertEquals(List.of(Identifier.withDefaultNamespace("widget/tab_selected")), other.sprites);
        assertEquals(List.of(Vanilla.EMPTY), ours.sprites);
    }
}
