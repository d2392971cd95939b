// Stand-in for the game's Create New World screen: its tab bar (Game, World, More; a click selects a tab) and Cancel
// (back to the world list). The start has one world, so no world is created.
package net.minecraft.client.gui.screens.worldselection;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.TabButton;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;
    private final List<TabButton> tabs = new ArrayList<>();

    public CreateWorldScreen(Screen lastScreen) {
        super(Component.translatable("selectWorld.create"));
        this.lastScreen = lastScreen;
    }

    @Override
    protected void init() {
        tabs.clear();
        for (String tab : new String[] {"game", "world", "more"}) {
            TabButton button = new TabButton(Component.translatable("createWorld.tab." + tab + ".title"), 130, 24) {
                @Override
                public void onClick(MouseButtonEvent event, boolean doubleClick) { select(this); }
            };
            button.setPosition(width / 2 - 195 + 130 * tabs.size(), 24);
            tabs.add(addRenderableWidget(button));
        }
        select(tabs.get(0));
        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
            .bounds(width / 2 - 75, height - 28, 150, 20).build());
    }

    private void select(TabButton tab) {
        for (TabButton t : tabs) t.setSelected(t == tab);
    }

    @Override
    public void onClose() { minecraft.gui.setScreen(lastScreen); }
}
