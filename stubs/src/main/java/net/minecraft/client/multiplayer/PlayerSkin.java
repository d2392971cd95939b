// Stand-in for a player's skin textures.
package net.minecraft.client.multiplayer;

import net.minecraft.core.ClientAsset;

public record PlayerSkin(ClientAsset.Texture body) {
}
