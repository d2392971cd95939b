package com.velratro.module;

import java.util.Locale;

import net.minecraft.class_310;
import net.minecraft.class_642;

/** Известный сервер, определяемый по адресу. */
public enum GameServer {
    FUNTIME("FunTime", "funtime"),
    HOLYWORLD("HolyWorld", "holyworld"),
    SPOOKYTIME("SpookyTime", "spookytime"),
    REALLYWORLD("ReallyWorld", "reallyworld");

    public final String title;
    private final String part;

	GameServer(String title, String part) {
		this.title = title;
		this.part = part;
	}

	/**
	 * Returns the first constant whose part appears anywhere in the address, so declaration order
	 * decides overlaps. Returns null without a server or an address.
	 */
	public static GameServer current() {
		class_642 server = class_310.method_1551().method_1558();
		if (server == null || server.field_3761 == null) return null;
		String address = server.field_3761.toLowerCase(Locale.ROOT);
		for (GameServer value : values()) {
			if (address.contains(value.part)) return value;
		}
		return null;
	}

	/**
	 * Подходит ли текущий сервер: если он не распознан (или игра не на
	 * сервере), подходит любой.
	 */
	public static boolean fits(GameServer required) {
		GameServer server = current();
		// An unrecognised server or no server passes, so modules stay usable everywhere else.
		return server == null || server == required;
	}
}
