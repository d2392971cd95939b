// Stand-in for the game's marker type of a custom submit node.
package net.minecraft.client.renderer.feature.submit;

public interface SubmitNode {
}
