package com.telrario.common.ui.vanilla;

import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.GfxPlainButton;
import com.telrario.common.ui.Input;

import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * A plain button drawn with the vanilla button faces.
 *
 * <ul>
 *   <li>{@link #choice} - a picker option; the value to pick lives in the caller, and the
 *       current one reads pressed.</li>
 *   <li>{@link #danger} - destructive; first press arms, the second commits.</li>
 *   <li>{@link #preset} - a choice topped with an item picture.</li>
 * </ul>
 */
public class KitButton extends GfxPlainButton {

	/**
	 * A danger button stays armed for this many milliseconds. A second press after that arms it
	 * again instead of committing.
	 */
	private static final long ARMED_MS = 4000;

	/**
	 * By default a button is never chosen, so danger buttons and plain ones never draw pressed and
	 * never swallow a press.
	 */
	private BooleanSupplier chosen = () -> false;
	private Supplier<Component> label;

	/** The label a danger button shows while armed. */
	private Component confirm;
	/**
	 * Zero means not armed. Otherwise this is the wall-clock time of the arming press.
	 */
	private long armedAt;

	private ItemStack icon = ItemStack.EMPTY;

	protected KitButton(int x, int y, int width, int height, Component label, Button.OnPress onPress) {
		super(x, y, width, height, label, onPress, DEFAULT_NARRATION);
	}

	public static KitButton choice(int x, int y, int width, int height, Component label, BooleanSupplier chosen, Runnable onChoose) {
		// Runs onChoose only when the option is not already current, so re-picking the current
		// value does nothing.
		KitButton b = new KitButton(x, y, width, height, label, press -> {
			if (!chosen.getAsBoolean()) {
				onChoose.run();
			}
		});
		b.chosen = chosen;
		return b;
	}

	public static KitButton danger(int x, int y, int width, int height, Component label, Component confirm, Runnable action) {
		// The one-element array lets the press handler reach the button it belongs to. A local
		// could not be referenced inside its own initializer.
		KitButton[] self = new KitButton[1];
		self[0] = new KitButton(x, y, width, height, label, b -> {
			// A press within the window commits and resets. A first press, or one after the window
			// ran out, arms with the current time.
			if (self[0].armed()) {
				self[0].armedAt = 0;
				action.run();
			} else {
				self[0].armedAt = System.currentTimeMillis();
			}
		});
		self[0].confirm = confirm;
		return self[0];
	}

	public static KitButton preset(int x, int y, int width, int height, Component label, ItemStack icon, BooleanSupplier chosen, Runnable onChoose) {
		KitButton b = choice(x, y, width, height, label, chosen, onChoose);
		b.icon = icon;
		return b;
	}

	/** A label that follows the option it is choosing, rather than freezing today's value in. */
	public KitButton label(Supplier<Component> label) {
		this.label = label;
		return this;
	}

	public boolean chosen() {
		return chosen.getAsBoolean();
	}

	public boolean armed() {
		// For example, armed at t: a press at t+3999 commits, while a press at t+4000 arms again.
		return armedAt != 0 && System.currentTimeMillis() - armedAt < ARMED_MS;
	}

	/** Back to first press. */
	public void disarm() {
		armedAt = 0;
	}

	@Override
	public Component getMessage() {
		if (armed() && confirm != null) {
			return confirm;
		}
		// The supplier is read on every call, so the label follows the live value. While armed,
		// the confirm text takes priority.
		return label != null ? label.get() : super.getMessage();
	}

	/** Red while armed, grey when inactive and not chosen, white otherwise. */
	protected int labelColour() {
		if (armed()) {
			return 0xFFFF5555;
		}
		return !this.active && !chosen() ? 0xFFA0A0A0 : 0xFFFFFFFF;
	}

	@Override
	protected void extractContents(Gfx ctx, int mouseX, int mouseY, float delta) {
		// An expired arm is cleared while drawing, so the button returns to its first-press state
		// without a timer.
		if (armedAt != 0 && !armed()) {
			armedAt = 0;
		}

		// The pressed face follows the chosen state, not the mouse.
		boolean pressed = chosen();
		// A chosen button draws pressed and never hot.
		boolean hot = this.active && !pressed && isHoveredOrFocused();

		Vanilla.button(ctx, getX(), getY(), this.width, height,
				this.active, hot, pressed);

		Font font = Minecraft.getInstance().font;
		String text = getMessage().getString();
		if (icon.isEmpty()) {
			Vanilla.buttonLabel(ctx, font, text, getX(), getY(), this.width, height,
					labelColour(), this.active, hot, pressed);
			return;
		}

		// Picture over label: a 16px item, then the label 20px below its top, the pair
		// centred vertically in the button.
		int block = 20 + font.lineHeight;
		int top = getY() + (height - block) / 2;

		ctx.fakeItem(icon, getX() + (this.width - 16) / 2, top);
		Vanilla.buttonLabel(ctx, font, text,
				getX(), top + 20, this.width, font.lineHeight,
				labelColour(), this.active, hot, pressed);
	}

	@Override
	public boolean isHoveredOrFocused() {
		return Vanilla.hot(this);
	}

	@Override
	public void onPress(Input input) {
		// Already chosen: pressing again does nothing.
		if (chosen()) {
			return;
		}
		super.onPress(input);
	}

	@Override
	protected MutableComponent createNarrationMessage() {
		MutableComponent m = super.createNarrationMessage();
		// Screen readers hear the label followed by the chosen marker.
		return chosen() ? m.append(", ").append(Component.translatable("telrario_common.narration.chosen")) : m;
	}
}
