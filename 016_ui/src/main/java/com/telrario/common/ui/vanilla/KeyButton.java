/*
 * A button that, once clicked, captures the next key press and hands it to onBind, passing null
 * for Escape, then stops listening. While listening, its label shows the key name wrapped in
 * arrows and is tinted yellow. Losing focus cancels listening without calling onBind.
 */
package com.telrario.common.ui.vanilla;

import com.mojang.blaze3d.platform.InputConstants;
import com.telrario.common.compat.Keys;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.VanillaCalls;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

public class KeyButton extends KitButton {
	private final Supplier<Component> keyName;
	private final Consumer<InputConstants.Key> onBind;
	private boolean listening;

	public KeyButton(int x, int y, int w, int h, Supplier<Component> keyName,
			Consumer<InputConstants.Key> onBind) {
		super(x, y, w, h, keyName.get(), b -> ((KeyButton) b).listening = true);
		this.keyName = keyName;
		this.onBind = onBind;
	}

	public boolean listening() {
		return listening;
	}

	@Override
	public Component getMessage() {
		// Read on every call, so the label follows the bound key without a rebuild.
		Component name = keyName.get();
		return listening ? Component.literal("> " + name.getString() + " <") : name;
	}

	@Override
	protected int labelColour() {
		return listening ? 0xFFFFFF55 : super.labelColour();
	}

	@Override
	public boolean keyPressed(KeyPress input) {
		if (!listening) {
			return super.keyPressed(input);
		}
		// Cleared before onBind runs, so the callback sees the button already out of the listening
		// state.
		listening = false;
		onBind.accept(input.key() == Keys.KEY_ESCAPE ? null : VanillaCalls.key(input));
		return true;
	}

	@Override
	public void setFocused(boolean focused) {
		super.setFocused(focused);
		if (!focused) {
			listening = false;
		}
	}
}
