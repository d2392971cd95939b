package com.velratro.menu;

import com.velratro.config.BlConfig;
import com.velratro.config.GuiSettings;

import net.minecraft.class_437;

/** Состояние выбора меню. */
public final class MenuState {
	/** Выбрано ванильное меню. */
	public static boolean vanilla;
	/** Своё меню отключено до следующего явного выбора. */
	public static boolean broken;
	/** Экран, из которого открыли настройки. */
	public static class_437 settingsRoot;

	public static boolean useCustom() {
		return GuiSettings.customMenu.value && !vanilla && !broken;
	}

	public static void choose(boolean vanilla) {
		MenuState.vanilla = vanilla;
		// Choosing the custom menu clears broken, but choosing vanilla leaves it as it is. The
		// config is saved on every call.
		if (!vanilla) broken = false;
		BlConfig.save();
	}

	private MenuState() {
	}
}
