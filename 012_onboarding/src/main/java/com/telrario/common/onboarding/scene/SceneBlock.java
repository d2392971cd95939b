package com.telrario.common.onboarding.scene;

import net.minecraft.world.level.block.state.BlockState;

/**
 * One block of a scene PIP.
 *
 * <p>Any {@code BlockState}, placed at any position and size. {@link #solid}, {@link #ghost} and
 * {@link #outline} build the common kinds.
 *
 * <p>A {@code flags} bit selects how the block applies its {@code tintRgb}/{@code tint}:
 * drawn as a separate wash over the faces (set), or blended into the vertex colour (left clear).
 */
public record SceneBlock(
		BlockState state, float x, float y, float z,
		float sx, float sy, float sz,
		int alpha, int tintRgb, float tint, int flags) {

	/** Apply the tint as a wash layered over the faces instead of blending it into the vertex colour. */
	public static final int RECOLOUR = 1;

	/** Draw flat: skip the per-face directional shading, so a colour reads as exactly that colour. */
	public static final int FLAT = 2;

	/**
	 * Defaults for the ghost factories. With flags left clear, 30% of the tint is blended into the
	 * vertex colour, and the block draws at alpha 140 of 255.
	 */
	public static final int GHOST_ALPHA = 140;
	public static final int GHOST_RGB = 0xA8D0FF;
	public static final float GHOST_TINT = 0.3f;

	public SceneBlock(BlockState state, float x, float y, float z,
			float sx, float sy, float sz, int alpha, int tintRgb, float tint) {
		this(state, x, y, z, sx, sy, sz, alpha, tintRgb, tint, 0);
	}

	/** A fully opaque block in the model's own colour. */
	public static SceneBlock solid(BlockState state, float x, float y, float z) {
		return new SceneBlock(state, x, y, z, 1, 1, 1, 255, 0, 0f);
	}

	/** A translucent, bluish block. */
	public static SceneBlock ghost(BlockState state, float x, float y, float z) {
		return new SceneBlock(state, x, y, z, 1, 1, 1, GHOST_ALPHA, GHOST_RGB, GHOST_TINT);
	}

	public static SceneBlock ghost(BlockState state, float x, float y, float z, int alpha) {
		return new SceneBlock(state, x, y, z, 1, 1, 1, alpha, GHOST_RGB, GHOST_TINT);
	}

	/**
	 * A ghost pose with independent controls. {@code opacityPct} is 0-100, {@code strength}
	 * blends toward {@code tint}, and {@code shading} keeps or drops the per-face light.
	 */
	public static SceneBlock ghost(BlockState state, float x, float y, float z,
			int opacityPct, int tint, float strength, boolean shading) {
		// Percent to 0-255 alpha, truncated and clamped. For example, 50 gives 127 (127.5
		// truncated), 150 gives 255 and -10 gives 0.
		int alpha = Math.max(0, Math.min(255, (int) (opacityPct / 100.0 * 255)));
		// Always RECOLOUR, so the tint is drawn as a wash over the faces. FLAT is added only when
		// shading is off.
		return new SceneBlock(state, x, y, z, 1, 1, 1, alpha, tint, strength,
				RECOLOUR | (shading ? 0 : FLAT));
	}

	/** A copy of this block at a different opacity. */
	public SceneBlock withAlpha(int newAlpha) {
		return new SceneBlock(state, x, y, z, sx, sy, sz, newAlpha, tintRgb, tint, flags);
	}

	/**
	 * A wireframe of white-concrete bars drawn around a unit cell at
	 * ({@code x},{@code y},{@code z}), tinted {@code rgbColor}, with a translucent fill; the bars
	 * grow thicker with {@code strength}.
	 */
	public static java.util.List<SceneBlock> outline(float x, float y, float z, int rgbColor, float strength) {
		return outline(x, y, z, 1f, 1f, 1f, rgbColor, strength, true);
	}

	public static java.util.List<SceneBlock> outline(float x, float y, float z,
			float w, float h, float d, int rgbColor, float strength, boolean ghostFill) {
		net.minecraft.world.level.block.state.BlockState white =
				WhiteConcrete.STATE;
		// Bar thickness: 0.09 at strength 0, 0.16 at strength 1.
		float cross = 0.09f + 0.07f * strength;            // wider when intensity is high
		// Each bar's inner face lands at 0.01 outside the cell. For a unit cell at strength 0 the
		// frame spans 1.2 on each side (lx = 1 + 2 * 0.10).
		float pad = cross + 0.01f;                          // just clear of the cell, not enveloping it
		float x0 = x - pad, y0 = y - pad, z0 = z - pad;
		float lx = w + 2 * pad, ly = h + 2 * pad, lz = d + 2 * pad;
		// Twelve edge bars plus the optional fill.
		java.util.List<SceneBlock> bars = new java.util.ArrayList<>(13);
		// One long bar per edge: four along X, four along Y, four along Z.
		for (int corner = 0; corner < 4; corner++) {
			// The two corner bits pick the near or far side on the two axes the bar does not run
			// along. A far bar starts one thickness in from the outer extent, so it sits flush.
			boolean p = (corner & 1) != 0, q = (corner & 2) != 0;
			bars.add(placeBar(white, x0, y0 + (p ? ly - cross : 0), z0 + (q ? lz - cross : 0), lx, cross, cross, rgbColor));
			bars.add(placeBar(white, x0 + (p ? lx - cross : 0), y0, z0 + (q ? lz - cross : 0), cross, ly, cross, rgbColor));
			bars.add(placeBar(white, x0 + (p ? lx - cross : 0), y0 + (q ? ly - cross : 0), z0, cross, cross, lz, rgbColor));
		}
		if (ghostFill) {
			// Fill alpha is 40 at strength 0 and 100 at strength 1.
			int fillAlpha = (int) (40 + 60 * strength);
			// The fill covers the hollow inside the bars. That hollow is 0.02 larger than the cell
			// on each axis, so the fill just encloses the cell.
			bars.add(new SceneBlock(white, x0 + cross, y0 + cross, z0 + cross,
					lx - 2 * cross, ly - 2 * cross, lz - 2 * cross, fillAlpha, rgbColor, 1f));
		}
		return bars;
	}

	/** A fully-opaque bar, tinted {@code rgb}. */
	private static SceneBlock placeBar(net.minecraft.world.level.block.state.BlockState white,
			float x, float y, float z, float lx, float ly, float lz, int rgb) {
		// Flags are clear and tint is 1, so the model colour is replaced entirely by rgb.
		// Directional shading still applies.
		return new SceneBlock(white, x, y, z, lx, ly, lz, 255, rgb, 1.0f);
	}

	/** Block is drawn in the see-through pass: any alpha below 255. */
	public boolean seeThrough() { return alpha < 255; }

	/** Block is a whole cube - the only kind the hidden-face culling will touch. */
	public boolean unit() { return sx == 1f && sy == 1f && sz == 1f; }

	/** The vanilla white-concrete block, looked up once. */
	private static final class WhiteConcrete {
		/**
		 * Resolved on the first use of outline through this holder class. It throws there if the
		 * registry has no such block.
		 */
		static final net.minecraft.world.level.block.state.BlockState STATE =
				net.minecraft.core.registries.BuiltInRegistries.BLOCK
						.getOptional(net.minecraft.resources.Identifier.withDefaultNamespace("white_concrete"))
						.orElseThrow()
						.defaultBlockState();
	}
}
