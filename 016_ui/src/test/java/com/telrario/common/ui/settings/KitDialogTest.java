/*
 * Opens the kit choice dialog with a heading, one line of prose and two choice tiles, and draws it
 * once. It then checks that the prose and a tile label were drawn, and that clicking a tile runs
 * only that tile's action.
 */
package com.telrario.common.ui.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.ui.Screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Host;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

class KitDialogTest {
    @Test
    void UI_J20_choiceDialogShowsItsProseAndRunsThePickedTile() {
        List<String> picked = new ArrayList<>();
        // Each Choice has a name, a caption, an item supplier and the action run when it is
        // picked. Both tiles here supply an empty item stack.
        Screens.open(new KitChoiceDialog(Component.literal("How to move?"), List.of(Component.literal("Pick one way to get around.")),
                null, List.of(new KitChoiceDialog.Choice(Component.literal("Free"), Component.literal("Fly"), () -> ItemStack.EMPTY, () -> picked.add("free")),
                        new KitChoiceDialog.Choice(Component.literal("Walk"), Component.literal("Stay"), () -> ItemStack.EMPTY, () -> picked.add("walk"))), null));
        Screen dialog = Screens.current();
        dialog.extractRenderState(new GuiGraphicsExtractor(dialog.width, dialog.height), -1, -1, 0f);
        List<String> drawn = Host.takeDrawn();
        assertTrue(drawn.contains("Pick one way to get around.") && drawn.contains("Walk"), drawn.toString());
        // The tile is found by its message text and clicked at its centre through the shared click
        // helper, which sends both a press and a release.
        AbstractWidget walk = dialog.children().stream().map(AbstractWidget.class::cast)
                .filter(w -> w.getMessage().getString().contains("Walk")).findFirst().orElseThrow();
        SettingsJobsTest.click(dialog, walk);
        assertEquals(List.of("walk"), picked);
    }
}
