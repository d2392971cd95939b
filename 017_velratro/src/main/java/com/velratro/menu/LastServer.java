package com.velratro.menu;

import net.minecraft.class_310;
import net.minecraft.class_412;
import net.minecraft.class_639;
import net.minecraft.class_642;

/**
 * Последний сервер, к которому подключались, — для быстрого захода со
 * стартового экрана. Хранится только в памяти текущей сессии.
 */
public final class LastServer {
	private static class_639 address;
	private static class_642 data;

	public static void remember(class_639 a, class_642 d) {
		address = a;
		data = d;
	}

	/**
	 * connect() uses address and data without checking them, so call this first.
	 */
	static boolean known() {
		return address != null && data != null;
	}

	/** Подключение к запомненному серверу; родительский экран — список серверов. */
	static void connect() {
		class_310 mc = class_310.method_1551();
		// The parent is a new MultiplayerScreen over a fresh BlMainMenu. Leaving the connection
		// lands on the server list, not on the screen that called this.
		class_412.method_36877(new MultiplayerScreen(new BlMainMenu()), mc, address, data, false, null);
	}

	private LastServer() {}
}
