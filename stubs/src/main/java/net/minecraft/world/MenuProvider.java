// Stand-in for the game's menu provider: something that opens a container menu.
package net.minecraft.world;

import net.minecraft.network.chat.Component;

public interface MenuProvider {
    Component getDisplayName();
}
