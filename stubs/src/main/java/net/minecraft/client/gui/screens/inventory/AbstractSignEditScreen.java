// Stand-in for the game's sign edit screen: the lines of one sign side, edited in place.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class AbstractSignEditScreen extends Screen {
    protected final String[] messages = new String[4];

    protected AbstractSignEditScreen(Component title) {
        super(title);
    }
}
