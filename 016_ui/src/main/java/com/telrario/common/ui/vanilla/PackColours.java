package com.telrario.common.ui.vanilla;

import com.mojang.blaze3d.platform.NativeImage;
import com.telrario.common.ui.Contrast;
import com.telrario.common.ui.VanillaCalls;

import java.io.InputStream;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/**
 * Ink for whatever surface the active resource pack painted over a widget.
 *
 * <p>Each surface's texture is sampled and its tones measured; the ink then follows
 * {@link Contrast} against those tones. A surface that measures exactly as vanilla's own
 * face counts as unpainted, and colours on it are left as they are.
 */
public final class PackColours {

	private PackColours() {
	}

	/** Each control's face and where to sample it. */
	public enum Surface {
		// A region cropped from the panel texture, in 256-unit coordinates.
		PANEL(Vanilla.CREATIVE, 100, 4, 60, 12, 0xFFC6C6C6, false),
		BUTTON(Vanilla.BUTTON, 0xFF6F6F6F, true),
		BUTTON_HIGHLIGHTED(Vanilla.BUTTON_HIGHLIGHTED, 0xFF757575, true),
		BUTTON_DISABLED(Vanilla.BUTTON_DISABLED, 0xFF2C2C2C, true),
		SIDE_TAB(Vanilla.SIDE_TAB, 0xFF8B8B8B, true),
		SIDE_TAB_SELECTED(Vanilla.SIDE_TAB_SELECTED, 0xFFC6C6C6, false),
		SLIDER(Vanilla.SLIDER, 0xFF2C2C2C, true),
		SLIDER_HIGHLIGHTED(Vanilla.SLIDER_HIGHLIGHTED, 0xFF2C2C2C, true),
		SLIDER_HANDLE(Vanilla.SLIDER_HANDLE, 0xFF6D6D6D, true),
		POPUP(Vanilla.POPUP, 0xFF303030, true),
		TEXT_FIELD(Vanilla.TEXT_FIELD, 0xFF000000, true);

		/**
		 * For sprite surfaces u, v, w and h are zero and unused. Only non-sprite surfaces crop a
		 * region.
		 */
		final Identifier source;
		final int u;
		final int v;
		final int w;
		final int h;
		final boolean sprite;
		/** The colour of vanilla's own face. */
		final int vanilla;
		/** Whether vanilla draws light text on this face. */
		final boolean lightText;

		Surface(Identifier texture, int u, int v, int w, int h, int vanilla, boolean lightText) {
			this.source = texture;
			this.u = u;
			this.v = v;
			this.w = w;
			this.h = h;
			this.sprite = false;
			this.vanilla = vanilla;
			this.lightText = lightText;
		}

		/** A sprite keeps its own face, so it is sampled whole and trimmed in use. */
		Surface(Identifier sprite, int vanilla, boolean lightText) {
			this.source = sprite;
			// These fields are unused for sprites, because the frame is found from the image
			// itself.
			this.u = this.v = this.w = this.h = 0;
			this.sprite = true;
			this.vanilla = vanilla;
			this.lightText = lightText;
		}

		/** The face vanilla draws, as a straight ink for the unpainted case. */
		public int vanilla() {
			return vanilla;
		}
	}

	/** The surface that backs a button in the given state. */
	public static Surface button(boolean active, boolean hot, boolean pressed) {
		// Pressed and inactive buttons both measure against the disabled face.
		if (pressed || !active) {
			return Surface.BUTTON_DISABLED;
		}
		return hot ? Surface.BUTTON_HIGHLIGHTED : Surface.BUTTON;
	}

	/**
	 * The colour that reads on a surface this theme painted, or the colour itself where no
	 * theme painted it.
	 *
	 * @param colour a straight 0xAARRGGBB
	 */
	public static int ink(int colour, Surface on) {
		Contrast.Tones bg = tones(on);
		if (bg == null) {
			return colour;
		}
		// The key packs the surface ordinal into the high 32 bits and the colour into the low 32.
		// The mask stops an ARGB value with alpha of 0x80 or more from sign-extending over the
		// ordinal. For example, ordinal 1 with 0xFFFFFFFF gives 0x1_FFFFFFFF.
		return INKS.computeIfAbsent(((long) on.ordinal() << 32) | (colour & 0xFFFFFFFFL),
				key -> Contrast.matching(colour, on.vanilla, bg, on.lightText));
	}

	/** The mean of what is beneath, for anything that wants one colour and not an ink. */
	public static int colour(Surface s) {
		Contrast.Tones t = tones(s);
		return t == null ? s.vanilla : t.mean();
	}

	private static Contrast.Tones tones(Surface surface) {
		Minecraft mc = Minecraft.getInstance();
		// A different button sprite object means resources were reloaded, so the caches are
		// stale.
		Object now;
		try {
			now = VanillaCalls.guiSprite(Vanilla.BUTTON);
		} catch (RuntimeException e) {
			// No GUI atlas available: treat as unpainted, and cache nothing.
			return null;
		}
		// Both caches are cleared together, so no cached ink survives the tones it was computed
		// from.
		if (now != loadedWith) {
			loadedWith = now;
			CACHE.clear();
			INKS.clear();
		}
		// Empty results are cached too, so an unpainted or unreadable surface is not re-read every
		// frame until the next reload.
		return CACHE.computeIfAbsent(surface, key -> measureTones(mc, key)).orElse(null);
	}

	private static Optional<Contrast.Tones> measureTones(Minecraft mc, Surface surface) {
		// A sprite's file sits under textures/gui/sprites/ with the sprite path and .png appended.
		Identifier file = surface.sprite
				? Identifier.fromNamespaceAndPath(surface.source.getNamespace(),
						"textures/gui/sprites/" + surface.source.getPath() + ".png")
				: surface.source;
		try (InputStream in = mc.getResourceManager().open(file);
				NativeImage img = NativeImage.read(in)) {
			int left, right, top, bottom;
			int iw = img.getWidth();
			int ih = img.getHeight();
			if (surface.sprite) {
				// Limit to the sprite's own frame when the atlas knows its size, so an animated
				// strip is sampled from its first frame only.
				int frameW = iw;
				int frameH = ih;
				TextureAtlasSprite sprite = VanillaCalls.guiSprite(surface.source);
				SpriteContents c = sprite.contents();
				// The atlas size is used only when the returned contents carry this sprite's own
				// name. Otherwise the whole image counts as one frame.
				if (c.name().equals(surface.source)) {
					frameW = Math.min(iw, c.width());
					frameH = Math.min(ih, c.height());
				}
				// The middle half of the frame, away from the bevel.
				left = frameW / 4;
				// Max keeps at least one column. A 1px-wide frame gives left 0 and right 1.
				right = Math.max(left + 1, frameW * 3 / 4);
				top = frameH / 4;
				bottom = Math.max(top + 1, frameH * 3 / 4);
			} else {
				// Scale the 256-unit crop to the image's actual resolution.
				float f = iw / 256f;
				left = Math.round(surface.u * f);
				top = Math.round(surface.v * f);
				right = Math.min(iw, Math.round((surface.u + surface.w) * f));
				bottom = Math.min(ih, Math.round((surface.v + surface.h) * f));
			}
			// An image too small to hold the crop counts as unpainted.
			if (right <= left || bottom <= top) {
				return Optional.empty();
			}

			int[] pixels = new int[(right - left) * (bottom - top)];
			int i = 0;
			for (int y = top; y < bottom; y++) {
				for (int x = left; x < right; x++) {
					pixels[i++] = VanillaCalls.pixel(img, x, y);
				}
			}
			Contrast.Tones t = Contrast.tones(pixels);
			// A face that measures exactly as vanilla counts as unpainted.
			if (t == null || (t.mean() == surface.vanilla && t.low() == surface.vanilla
					&& t.high() == surface.vanilla)) {
				return Optional.empty();
			}
			return Optional.of(t);
		} catch (Exception e) {
			return Optional.empty();
		}
	}

	private static final Map<Surface, Optional<Contrast.Tones>> CACHE = new EnumMap<>(Surface.class);
	private static final Map<Long, Integer> INKS = new HashMap<>();
	/** What the cache was measured from; a changed sprite means reloaded resources. */
	private static Object loadedWith;
}
