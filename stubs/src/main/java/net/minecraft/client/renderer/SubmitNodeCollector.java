// Stand-in for the game's submit collector: where world and GUI renderers hand in what they draw this frame.
package net.minecraft.client.renderer;

public interface SubmitNodeCollector {
}
