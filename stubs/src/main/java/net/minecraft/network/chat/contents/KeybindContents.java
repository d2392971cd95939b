// Stand-in for the game's key-binding contents: shows the key a named mapping is bound to (here: its name).
package net.minecraft.network.chat.contents;

import net.minecraft.network.chat.ComponentContents;

public record KeybindContents(String name) implements ComponentContents {
    public String getName() { return name; }
}
