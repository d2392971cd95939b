/*
 * Static factories that wrap Minecraft's click and hover event records, so callers build chat
 * actions in one place.
 */
package com.telrario.common.compat;

import java.net.URI;

import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;

/** Click and hover actions for chat text. */
public final class ChatActions {
	/**
	 * Only static methods; no instances are made.
	 */
	private ChatActions() {
	}

	public static ClickEvent runCommand(String command) {
		return new ClickEvent.RunCommand(command);
	}

	public static ClickEvent suggestCommand(String command) {
		return new ClickEvent.SuggestCommand(command);
	}

	public static ClickEvent openUrl(URI uri) {
		return new ClickEvent.OpenUrl(uri);
	}

	public static ClickEvent copyToClipboard(String text) {
		return new ClickEvent.CopyToClipboard(text);
	}

	public static HoverEvent showText(Component text) {
		return new HoverEvent.ShowText(text);
	}
}
