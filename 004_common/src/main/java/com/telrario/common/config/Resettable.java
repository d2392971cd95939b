package com.telrario.common.config;

import java.util.List;

import net.minecraft.network.chat.Component;

/**
 * Something made of parts that can each be reset by id.
 */
public interface Resettable {
	/** What to offer, by the id {@link #reset} is later called with. */
	List<String> parts();

	/** {@code ok} tells whether the reset worked. */
	Result reset(String part);

	/**
	 * Carries the outcome of one reset together with the text describing it.
	 */
	record Result(boolean ok, Component message) {
	}
}
