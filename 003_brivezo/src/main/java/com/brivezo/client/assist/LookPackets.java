package com.brivezo.client.assist;

import com.brivezo.Buildprint;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;

/**
 * Turns the player's look by sending rotation alone. A non-finite angle is
 * never sent: it would get the player disconnected.
 */
final class LookPackets {
	private LookPackets() { }

	static void sendCurrentLook(LocalPlayer player) {
		if (player == null) return;
		sendRot(player, player.getYRot(), player.getXRot());
	}

	/** A rotation-only packet: position is never touched. */
	static void sendRot(LocalPlayer player, float yaw, float pitch) {
		if (player == null || player.connection == null || !validAngles(yaw, pitch, "rot")) return;
		// The packet carries the current on-ground and horizontal-collision flags along with the
		// new angles.
		player.connection.send(new ServerboundMovePlayerPacket.Rot(
				yaw, pitch, player.onGround(), player.horizontalCollision));
	}

	/** The last gate before the wire: a bad look disconnects, so it is checked here. */
	private static boolean validAngles(float yaw, float pitch, String what) {
		if (Float.isFinite(yaw) && Float.isFinite(pitch)) return true;
		// The Throwable puts the caller's stack into the log, so the source of a bad angle can be
		// traced.
		Buildprint.LOGGER.warn(
				"BuildPrint: refusing to send a {} packet with a bad look (yaw={}, pitch={}) — this would have disconnected you",
				what, yaw, pitch, new Throwable("look packet origin"));
		return false;
	}
}
