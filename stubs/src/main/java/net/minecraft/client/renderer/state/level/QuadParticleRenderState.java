// Stand-in for the game's render state of a group of quad particles.
package net.minecraft.client.renderer.state.level;

public class QuadParticleRenderState {
}
