/*
 * A checkbox that keeps no state of its own: every draw, press and narration asks the caller's
 * supplier. A press sends the opposite of the current value to the change callback, and the box
 * only shows the new state once the caller's value has changed.
 */
package com.telrario.common.ui.vanilla;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Input;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

/** A labelled checkbox. The value stays in the caller. */
public class KitCheckbox extends BoxButton {

	private final BooleanSupplier on;
	private final Consumer<Boolean> onChange;

	public KitCheckbox(int x, int y, Component label, BooleanSupplier on, Consumer<Boolean> onChange) {
		super(x, y, 17, label);
		this.on = on;
		this.onChange = onChange;
	}

	@Override
	public KitCheckbox onPanel() {
		super.onPanel();
		return this;
	}

	public boolean selected() {
		return on.getAsBoolean();
	}

	/**
	 * The widget never flips itself. If onChange ignores the value, the box goes on drawing the
	 * old state.
	 */
	@Override
	public void onPress(Input input) {
		onChange.accept(!selected());
	}

	@Override
	protected void extractBox(Gfx ctx, int x, int y, boolean hot) {
		Vanilla.checkbox(ctx, x, y, selected(), hot);
	}

	public void updateWidgetNarration(NarrationElementOutput out) {
		checkNarration(selected(), out);
	}
}
