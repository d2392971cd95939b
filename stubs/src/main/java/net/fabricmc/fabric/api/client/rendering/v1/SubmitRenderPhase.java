// Stand-in for the Fabric rendering API's phase that custom submit nodes of type T are drawn in.
package net.fabricmc.fabric.api.client.rendering.v1;

public interface SubmitRenderPhase<T extends net.minecraft.client.renderer.feature.submit.SubmitNode> {
}
