/*
 * Checks that the icon picker, opened with a search already typed, hands its best match to the
 * callback when Enter is pressed.
 */
package com.telrario.common.ui.icons;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.Test;

class IconPickerTest {
    @Test
    void UI_J12_searchThenEnterPicksTheBestMatch() {
        List<String> picked = new ArrayList<>();
        Screens.open(new IconPicker(null, Component.literal("Icon"), null, 0x6AA9FF, List.of(), picked::add).searching("minecraft:stone"));
        Screen picker = Screens.current();
        // One render pass fills the results before Enter is pressed. picked collects each id
        // passed to the callback, so exactly one entry is expected.
        picker.extractRenderState(new GuiGraphicsExtractor(picker.width, picker.height), -1, -1, 0f);
        picker.keyPressed(new KeyEvent(Keys.KEY_RETURN, 0, 0));
        assertEquals(List.of("minecraft:stone"), picked);
    }
}
