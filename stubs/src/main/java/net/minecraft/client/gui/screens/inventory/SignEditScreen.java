// Stand-in for the game's sign edit screen (a standing or wall sign): the editor the sign editor packet opens.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.level.block.entity.SignBlockEntity;

public class SignEditScreen extends AbstractSignEditScreen {
    public SignEditScreen(SignBlockEntity sign, boolean isFrontText, boolean filtered) {
        super(sign, isFrontText, filtered);
    }
}
