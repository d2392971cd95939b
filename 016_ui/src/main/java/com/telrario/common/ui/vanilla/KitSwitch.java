/*
 * An on/off switch that reads its state from the caller's supplier. A press sends the opposite of
 * that state to onChange, and the drawn position changes only when the caller's value does. Unlike
 * the other box controls, it replaces the default narration with the label followed by its on/off
 * status.
 */
package com.telrario.common.ui.vanilla;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Input;

import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/** An on/off switch with a label. */
public class KitSwitch extends BoxButton {

	private final BooleanSupplier on;
	private final Consumer<Boolean> onChange;

	public KitSwitch(int x, int y, Component label, BooleanSupplier on, Consumer<Boolean> onChange) {
		super(x, y, 28, label);
		this.on = on;
		this.onChange = onChange;
	}

	@Override
	public KitSwitch onPanel() {
		super.onPanel();
		return this;
	}

	public boolean selected() {
		return on.getAsBoolean();
	}

	@Override
	public void onPress(Input input) {
		// A caller that ignores the value leaves the switch where it was.
		onChange.accept(!selected());
	}

	@Override
	protected void extractBox(Gfx ctx, int x, int y, boolean hot) {
		Vanilla.toggleSwitch(ctx, x, y, selected(), hot);
	}

	@Override
	protected MutableComponent createNarrationMessage() {
		// "Jetpack: ON" - the control names itself, then its state, nothing else.
		return CommonComponents.optionStatus(getMessage(), selected());
	}

	public void updateWidgetNarration(NarrationElementOutput out) {
		checkNarration(selected(), out);
	}
}
