package com.telrario.common.hooks.neoforge;

import com.telrario.common.TelraRioCommon;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.payload.MinecraftRegisterPayload;

/**
 * Announces channels to a multiplayer server through {@code minecraft:register} once the
 * server lists any of their signs, and runs each channel's greeting after that
 */
public final class NeoForgeForeignChannels {

	/**
	 * Channels to announce, keyed by their string form
	 */
	private static final Map<String, Identifier> IDS = new ConcurrentHashMap<>();

	/**
	 * What runs once a channel has been announced, for the channels that have one
	 */
	private static final Map<String, Runnable> OPENED = new ConcurrentHashMap<>();

	/**
	 * Channels the server has to list before a channel is announced - any one of them is enough
	 */
	private static final Map<String, Set<Identifier>> SIGNS = new ConcurrentHashMap<>();
	/**
	 * Which names the current server has already been given - cleared when the connection changes
	 */
	private static final Set<String> NAMED = ConcurrentHashMap.newKeySet();

	private static ClientPacketListener connection;
	private static boolean listening;

	private NeoForgeForeignChannels() {}

	/**
	 * Compares by string form, so both an Identifier and its string match.
	 */
	public static boolean hidden(Object id) {
		return !IDS.isEmpty() && IDS.containsKey(String.valueOf(id));
	}

	/**
	 * A second call for the same id replaces its signs, and its greeting when one is given. A null
	 * greeting keeps any earlier one. Only the first call adds the tick listener, and synchronized
	 * keeps two first calls from adding two.
	 */
	static synchronized void add(Identifier id, Runnable opened, Set<Identifier> signs) {
		IDS.put(id.toString(), id);
		// Copied, so later changes to the caller's set do not change when the channel is
		// announced.
		SIGNS.put(id.toString(), Set.copyOf(signs));
		if (opened != null) {
			OPENED.put(id.toString(), opened);
		}
		if (listening) {
			return;
		}
		listening = true;
		NeoForge.EVENT_BUS.addListener(ClientTickEvent.Post.class, e -> tick(Minecraft.getInstance()));
	}

	/**
	 * Did this server say it hears any of the signs
	 */
	private static boolean told(ClientPacketListener connection, Set<Identifier> signs) {
		for (Identifier sign : signs) {
			if (connection.hasChannel(sign)) {
				return true;
			}
		}
		return false;
	}

	private static void tick(Minecraft mc) {
		// the tick listener lives for the client - reset per connection so each server
		// gets the names again
		ClientPacketListener now = mc.getConnection();
		if (now != connection) {
			connection = now;
			NAMED.clear();
		}
		// Singleplayer worlds get no announcement.
		if (now == null || mc.hasSingleplayerServer()) {
			return;
		}
		// Every channel that is ready this tick goes in one register payload. A channel already
		// named to this server is not sent again until the connection changes.
		Set<Identifier> name = new HashSet<>();
		for (Map.Entry<String, Identifier> e : IDS.entrySet()) {
			if (!NAMED.contains(e.getKey()) && told(now, SIGNS.get(e.getKey()))) {
				name.add(e.getValue());
			}
		}
		if (name.isEmpty()) {
			return;
		}
		now.send(new ServerboundCustomPayloadPacket(new MinecraftRegisterPayload(name)));
		// A channel is marked as named before its greeting runs, so a greeting that throws is not
		// retried every tick. It also does not stop the greetings after it.
		for (Identifier id : name) {
			NAMED.add(id.toString());
			Runnable opened = OPENED.get(id.toString());
			if (opened == null) {
				continue;
			}
			try {
				opened.run();
			} catch (RuntimeException ex) {
				TelraRioCommon.LOGGER.warn("A greeting on another mod's channel failed", ex);
			}
		}
	}
}
