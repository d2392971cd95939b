/*
 * A radio button with no group object. Several buttons act as a group by reading the same caller
 * value through their chosen suppliers. That value decides how each button is drawn, whether a
 * press does anything, and whether narration adds the chosen marker.
 */
package com.telrario.common.ui.vanilla;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Input;

import java.util.function.BooleanSupplier;

import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * A labelled radio button. There is no group object - each button knows whether it is
 * chosen, and pressing the chosen one does nothing.
 */
public class KitRadio extends BoxButton {

	private final BooleanSupplier chosen;
	private final Runnable onChoose;

	public KitRadio(int x, int y, Component label, BooleanSupplier chosen, Runnable onChoose) {
		super(x, y, 17, label);
		this.chosen = chosen;
		this.onChoose = onChoose;
	}

	@Override
	public KitRadio onPanel() {
		super.onPanel();
		return this;
	}

	public boolean chosen() {
		return chosen.getAsBoolean();
	}

	@Override
	public void onPress(Input input) {
		// The guard means pressing the current choice runs nothing, so onChoose fires only on a
		// real change.
		if (!chosen()) {
			onChoose.run();
		}
	}

	@Override
	protected void extractBox(Gfx ctx, int x, int y, boolean hot) {
		Vanilla.radio(ctx, x, y, chosen(), hot);
	}

	@Override
	protected MutableComponent createNarrationMessage() {
		MutableComponent m = super.createNarrationMessage();
		// Only the chosen button gets the translated "chosen" suffix. The others narrate their
		// plain message.
		return chosen() ? m.append(", ").append(Component.translatable("telrario_common.narration.chosen")) : m;
	}

	public void updateWidgetNarration(NarrationElementOutput out) {
		defaultButtonNarrationText(out);
	}
}
