package com.telrario.common.hooks.neoforge;

import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.event.RegisterGuiLayersEvent;

/**
 * Drops or nudges one vanilla overlay by wrapping it through {@code wrapLayer}
 */
final class HudLayerWrap {

	/**
	 * Drops or moves vanilla layers; nothing is registered until RegisterGuiLayersEvent fires.
	 */
	private HudLayerWrap() {}

	/**
	 * Any one true condition skips the vanilla layer for that frame. The list is read on every
	 * frame, so conditions added after the wrap was registered still apply.
	 */
	static void hide(Identifier id, List<BooleanSupplier> whens, List<Consumer<RegisterGuiLayersEvent>> layers) {
		layers.add(e -> e.wrapLayer(id, prev -> (graphics, delta) -> {
			for (BooleanSupplier when : whens) {
				if (when.getAsBoolean()) {
					return;
				}
			}
			prev.render(graphics, delta);
		}));
	}

	static void shift(Identifier id, Shift by, List<Consumer<RegisterGuiLayersEvent>> layers) {
		layers.add(e -> e.wrapLayer(id, prev -> (graphics, delta) -> {
			int[] at = by.at(graphics.guiWidth(), graphics.guiHeight());
			// With no offset, or (0, 0), the layer renders without touching the pose stack.
			if (at == null || (at[0] == 0 && at[1] == 0)) {
				prev.render(graphics, delta);
				return;
			}
			// The push and pop keep the offset on this layer alone, so layers drawn after it are
			// not moved.
			graphics.pose().pushMatrix();
			graphics.pose().translate(at[0], at[1]);
			prev.render(graphics, delta);
			graphics.pose().popMatrix();
		}));
	}

	/**
	 * The nudge in pixels, or null to leave the layer as it is
	 */
	@FunctionalInterface
	interface Shift {

		int[] at(int width, int height);
	}
}
