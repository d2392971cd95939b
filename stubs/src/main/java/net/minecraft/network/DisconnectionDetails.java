// Stand-in for the game's record of why a connection ended.
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public record DisconnectionDetails(Component reason) {
}
