// Stand-in for the legacy (1.8.9) Sodium port's corrupted-config screen: shows a notice; continuing opens the screen
// the callback makes from the previous one.
package net.caffeinemc.mods.sodium.client.gui.screen;

import java.util.function.Function;
import net.minecraft.unmapped.C_85740840;

public class ConfigCorruptedScreen extends C_85740840 {
    private final C_85740840 prevScreen;
    private final Function<C_85740840, C_85740840> nextScreen;

    public ConfigCorruptedScreen(C_85740840 prevScreen, Function<C_85740840, C_85740840> nextScreen) {
        this.prevScreen = prevScreen;
        this.nextScreen = nextScreen;
    }

    @Override
    public void m_93956703(int mouseX, int mouseY, float delta) {
        f_11884601.m_27673420("Sodium failed to load the configuration file", 10, 10, 0xFFFFFF);
    }

    /** Continue: the screen that was asked for. */
    public C_85740840 next() {
        return nextScreen.apply(prevScreen);
    }
}
