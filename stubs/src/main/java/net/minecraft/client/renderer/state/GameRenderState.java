// Stand-in for the game's extracted state of one frame, handed to feature renderers.
package net.minecraft.client.renderer.state;

public class GameRenderState {
}
