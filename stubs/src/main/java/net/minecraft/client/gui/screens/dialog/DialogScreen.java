// Stand-in for the game's server dialog screen (a kind of screen callers test with instanceof).
package net.minecraft.client.gui.screens.dialog;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public abstract class DialogScreen<T> extends Screen {
    protected DialogScreen(Component title) {
        super(title);
    }
}
