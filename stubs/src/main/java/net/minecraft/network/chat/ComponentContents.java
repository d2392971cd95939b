// Stand-in for the game's component contents: what a text component holds before its style and siblings.
package net.minecraft.network.chat;

public interface ComponentContents {
}
