package com.telrario.common.ui.vanilla;

import com.telrario.common.ui.ExtractorGfx;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.VanillaCalls;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/**
 * The in-world menu backdrop blur.
 */
public final class Backdrop {
	private Backdrop() {
	}

	/**
	 * Blur everything rendered so far, once per frame, while a level is loaded
	 * and menu blur is enabled.
	 */
	public static void blurOnce(Gfx ctx) {
		Minecraft mc = Minecraft.getInstance();
		// There is no blur without a loaded level or when blurriness is below 1.
		if (mc.level == null || mc.options.getMenuBackgroundBlurriness() < 1) {
			return;
		}

		// This guard keeps the blur to one pass per frame, however many widgets call this.
		if (VanillaCalls.blurredThisFrame(ctx)) {
			return;
		}
		// An IllegalStateException here only skips the blur; drawing continues.
		try {
			ctx.blurBeforeThisStratum();
		} catch (IllegalStateException e) {
			// Blurring is not possible at this point; skip it.
		}
	}

	/**
	 * Legacy call-site compatibility. New code should pass the active
	 * {@link Gfx}.
	 */
	@Deprecated
	public static void blurOnce(GuiGraphicsExtractor ctx) {
		blurOnce(ExtractorGfx.of(ctx));
	}
}
