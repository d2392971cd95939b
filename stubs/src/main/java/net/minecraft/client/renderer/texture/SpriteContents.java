// Stand-in for the game's sprite contents: the sprite's id and its frame size.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

public record SpriteContents(Identifier name, int width, int height) {}
