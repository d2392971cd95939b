/*
 * Draws animated preview scenes for modules inside a rectangular GUI card, each driven by the
 * module's current draft setting values and by elapsed time. supports accepts exactly the module
 * types that draw has a branch for, plus the module whose id is "browseroverlay". draw paints the
 * card background and shared scene, opens a clip, runs one branch of a long if/else chain chosen
 * by module type, and then redraws the border on top. The small helpers wrap Gfx and Model3D calls
 * for items, slots, panels, captions, hearts, posed figures and tinted mobs. The only mutable
 * shared state is lastSwing, which stops the hit-sound preview from replaying within one animation
 * cycle.
 */
package com.velratro.gui;

import com.velratro.config.Draft;
import com.velratro.module.Atmosphere;
import com.velratro.module.AuctionHelper;
import com.velratro.module.Emotes;
import com.velratro.module.Extras;
import com.velratro.module.GameHelpers;
import com.velratro.module.InventoryManager;
import com.velratro.module.Palette;
import com.velratro.module.RuCommands;
import com.velratro.module.ScreenExtras;
import com.velratro.module.Setting;
import com.velratro.module.Shapes;
import com.velratro.module.SlotCooldowns;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_5602;
import net.minecraft.class_630;

/** Animated previews for filters, overlays and small helpers; each reacts to the module's own settings. */
final class MorePreviews {
	/**
	 * Index of the last 1.4-second hit cycle (time / 1.4, truncated) for which the hit-sound
	 * preview played a sound. It is static, so it is shared by every draw call, and it changes
	 * only when a hovered hit cycle plays.
	 */
	private static long lastSwing;

	/**
	 * Checked case by case, every type listed here has a matching branch in draw, and every branch
	 * in draw is listed here. A module that fails this test gets only the background, scene and
	 * border from draw. The final id comparison is reached only when no instanceof check matched.
	 */
	static boolean supports(com.velratro.module.Module module) {
		return module instanceof Atmosphere.SelfNametag || module instanceof Atmosphere.World
				|| module instanceof Atmosphere.Particles || module instanceof Atmosphere.KillEffect
				|| module instanceof Emotes || module instanceof SlotCooldowns
				|| module instanceof ScreenExtras.LowHp || module instanceof ScreenExtras.ItemHighlight
				|| module instanceof ScreenExtras.ShulkerPreview || module instanceof ScreenExtras.HitSounds
				|| module instanceof com.velratro.module.FastExp
				|| module instanceof com.velratro.module.ShiftTap
				|| module instanceof com.velratro.module.ItemHelper
				|| module instanceof com.velratro.module.MaceHelper
				|| module instanceof com.velratro.module.ItemSwap
				|| module instanceof com.velratro.module.AutoClicker || module instanceof com.velratro.module.SlotLock
				|| module instanceof com.velratro.module.ChestTools
				|| module instanceof com.velratro.module.ItemScroller || module instanceof com.velratro.module.AutoTool
				|| module instanceof com.velratro.module.AutoSprint || module instanceof com.velratro.module.Zoom
				|| module instanceof com.velratro.module.FreeLook || module instanceof com.velratro.module.CleanView
				|| module instanceof com.velratro.module.Volume
				|| module instanceof GameHelpers.EffectNotify || module instanceof GameHelpers.AutoRespawn
				|| module instanceof GameHelpers.AutoReconnect || module instanceof GameHelpers.SafeCommands
				|| module instanceof GameHelpers.ChatTime || module instanceof GameHelpers.Streamer
				|| module instanceof RuCommands || module instanceof com.velratro.module.DiscordRpc
				|| module instanceof com.velratro.module.Activity || module instanceof com.velratro.module.EventMarks
				|| module instanceof com.velratro.module.CustomHud || module instanceof com.velratro.module.Particles
				|| module instanceof com.velratro.module.Optimization
				|| module instanceof com.velratro.module.KeyBinds || module instanceof com.velratro.module.HitRange
				|| module instanceof com.velratro.module.BodyGlow || module instanceof com.velratro.module.Nimb
				|| module instanceof com.velratro.module.Wings || module instanceof com.velratro.module.Aura
				|| module instanceof com.velratro.module.HitEffect
				|| module instanceof com.velratro.module.ArrowNametag
				|| module instanceof com.velratro.module.TabCustomizer || module instanceof com.velratro.module.Cape
				|| module instanceof com.velratro.module.Backpack || module instanceof com.velratro.module.Pet
				|| module instanceof com.velratro.module.Graffiti || module instanceof com.velratro.module.Phrase
				|| module instanceof Extras.Animations || module instanceof Extras.ItemPhysic
				|| module instanceof Extras.MotionBlur || module instanceof Extras.AutoCommand
				|| module instanceof Extras.FakePlayer || module instanceof Extras.FtRegions
				|| module instanceof AuctionHelper || module instanceof InventoryManager
				|| module.id.equals("browseroverlay");
	}

	private static final String[] BAR = {"diamond_sword", "ender_pearl", "golden_apple", "totem_of_undying", "diamond_pickaxe"};

	/**
	 * The GUI position is converted with Gfx.guiX and Gfx.guiY, and the item is drawn at the
	 * origin of a scaled matrix so that its 16-unit drawing fills size units. For example, size 32
	 * with Gfx.scale() of 1 gives a factor of 2. The push and pop must stay paired so that later
	 * drawing is not scaled.
	 */
	private static void item(class_332 graphics, class_1799 stack, float x, float y, float size) {
		graphics.method_51448().pushMatrix();
		graphics.method_51448().translate(Gfx.guiX(x), Gfx.guiY(y));
		graphics.method_51448().scale(Gfx.scale() * size / 16f, Gfx.scale() * size / 16f);
		graphics.method_51427(stack, 0, 0);
		graphics.method_51448().popMatrix();
	}

	/**
	 * Wraps the item in a new class_1799 built from the item alone and draws it through the stack
	 * overload above.
	 */
	private static void item(class_332 graphics, class_1792 item, float x, float y, float size) {
		item(graphics, new class_1799(item), x, y, size);
	}

	/**
	 * Square rounded box with corner radius 6 and a dark translucent fill. A selected slot gets an
	 * opaque white border; otherwise the border is faint.
	 */
	private static void slot(class_332 graphics, float x, float y, float size, boolean selected) {
		Gfx.box(graphics, x, y, size, size, 6, 0xC0101319, selected ? 0xFFFFFFFF : 0x50FFFFFF);
	}

	/**
	 * Moves x left by half the text width measured at the given size, so the x passed in becomes
	 * the horizontal centre. y is passed through unchanged.
	 */
	private static void center(class_332 graphics, Gfx.Face face, String text, float x, float y,
			int color, float size) {
		Gfx.text(graphics, face, text, x - Gfx.width(face, text, size) / 2f, y, color, size);
	}

	/**
	 * Dark rounded panel with corner radius 9 and a faint border, used as the backdrop for text
	 * and items in several previews.
	 */
	private static void panel(class_332 graphics, float x, float y, float width, float height) {
		Gfx.box(graphics, x, y, width, height, 9, 0xD0101319, 0x40FFFFFF);
	}

	/** Caption strip along the bottom of the preview. */
	private static void note(class_332 graphics, String text, float x, float y, float width, float height) {
		// The strip is the text width plus 18 of padding, capped at the card width minus 20. A
		// 300-wide card with text measuring 100 gets a 118-wide strip; text measuring 400 is
		// capped at 280. The strip is 22 tall and sits 32 above the card bottom.
		float w = Math.min(width - 20f, Gfx.width(Gfx.Face.MEDIUM, text, 11f) + 18f);
		Gfx.box(graphics, x + (width - w) / 2f, y + height - 32f, w, 22f, 11, 0xC0101319, 0);
		// Only the first wrapped line is drawn, with the wrap limit at the strip width minus 12,
		// so a long caption is cut to one line.
		center(graphics, Gfx.Face.MEDIUM, Gfx.wrap(Gfx.Face.MEDIUM, text, 11f, w - 12f, 1).get(0), x + width / 2f, y + height - 21f, -1, 11f);
	}

	/**
	 * Two 6-unit circles placed 5 apart form the top lobes. Five strips, each 1.2 tall, starting
	 * at y + 4 and stepping 1 down and 1 inward, have widths 10, 8, 6, 4 and 2 and form the point.
	 * The heart is about 11 wide and 10 tall.
	 */
	private static void heart(class_332 graphics, float x, float y, int color) {
		Gfx.rrect(graphics, x, y, 6, 6, 3, color);
		Gfx.rrect(graphics, x + 5, y, 6, 6, 3, color);
		for (int i = 0; i < 5; i++) Gfx.fillRect(graphics, x + 0.5f + i, y + 4f + i, 10 - i * 2, 1.2f, color);
	}

	/** Renders a posed player model. */
	private static void figure(class_332 graphics, String name, float x, float y, float scale, float yaw,
			Consumer<class_630> animate) {
		// The box is 40 by 44 per unit of scale and is placed so that its bottom lies 2 * scale
		// below y. The key passed to Gfx.canvas combines a 40-millisecond time bucket with the
		// scale, so it changes 25 times a second and whenever the scale changes. Inside the lambda
		// a new Model3D is built each time, and the model's base is lifted by 2 plus 16 scaled
		// units from the canvas bottom.
		float w = 40f * scale, h = 44f * scale;
		Gfx.canvas(graphics, name, Long.toString(System.nanoTime() / 40_000_000) + ":" + scale,
				x - w / 2f, y - h + 2f * scale, w, h,
				(pw, ph, fit) -> new Model3D().entity(class_5602.field_27577, Model3D.steve(), animate)
						.render(pw, ph, new Model3D.View(yaw, 0.2f, scale * fit, pw / 2f, ph - 2f * scale * fit - 16f * scale * fit),
								-16f, 9));
	}

	/** Renders a zombie, optionally tinted toward a colour. */
	private static void mob(class_332 graphics, String name, float x, float y, float scale, int tint, float strength) {
		// The key holds only tint, strength and scale, with no time, so the zombie is drawn in a
		// fixed pose. Its box is 30 by 40 per unit of scale, placed the same way as figure.
		float w = 30f * scale, h = 40f * scale;
		Gfx.canvas(graphics, name, tint + ":" + strength + ":" + scale,
				x - w / 2f, y - h + 2f * scale, w, h, (pw, ph, fit) -> {
					int[] pixels = new Model3D().zombie().render(pw, ph,
							new Model3D.View(-0.7f, 0.2f, scale * fit, pw / 2f, ph - 2f * scale * fit - 16f * scale * fit),
							-16f, 9);
					// Only pixels with alpha above 200 are recoloured, so soft, semi-transparent
					// edges keep their colour. The alpha byte is kept, and only RGB moves toward
					// tint by strength. For example, strength 0.6 moves each channel 60% of the
					// way toward the tint. A strength of 0 skips the loop.
					if (strength > 0) {
						for (int i = 0; i < pixels.length; i++) if ((pixels[i] >>> 24) > 200)
							pixels[i] = (pixels[i] & 0xFF000000) | (Gfx.lerp(pixels[i], tint, strength) & 0xFFFFFF);
					}
					return pixels;
				});
	}

	/**
	 * Looks up the named child part and overwrites its field_3654 with the given value. The names
	 * used in this file are the six body part names that figure's model provides.
	 */
	private static void part(class_630 model, String name, float pivot) {
		model.method_32086(name).field_3654 = pivot;
	}

	/**
	 * The right arm's field_3654 is set to -1.8 times amount, so a full swing of 1 gives -1.8.
	 * With sneak on, the body and head are set, and the head, body and arms have fixed offsets
	 * added to field_3656 while the legs have 4 added to field_3655. Because these are additions,
	 * the result depends on the part's values before the call.
	 */
	private static void swing(class_630 model, float amount, boolean sneak) {
		part(model, "right_arm", -amount * 1.8f);
		if (!sneak) return;
		part(model, "body", 0.5f);
		part(model, "head", 0.1f);
		model.method_32086("head").field_3656 += 4.0f;
		model.method_32086("body").field_3656 += 3.0f;
		model.method_32086("right_arm").field_3656 += 3.0f;
		model.method_32086("left_arm").field_3656 += 3.0f;
		model.method_32086("right_leg").field_3655 += 4.0f;
		model.method_32086("left_leg").field_3655 += 4.0f;
	}

	/**
	 * Picks one of five fixed items by index modulo 5, so index 5 wraps to the first item, as in
	 * ItemScroller's sixth column. Java's % keeps the sign, so the index must not be negative.
	 */
	private static class_1799 bar(int index) {
		class_1792[] items = {class_1802.field_8802, class_1802.field_8634, class_1802.field_8463, class_1802.field_8288, class_1802.field_8377};
		return new class_1799(items[index % items.length]);
	}

	/**
	 * Paints one preview card at the given position and size. opacity is not read here. hovered
	 * controls only whether the hit-sound preview may play and which caption it shows.
	 */
	static void draw(class_332 graphics, Theme theme, com.velratro.module.Module module,
			float x, float y, float width, float height, float opacity, boolean hovered) {
		// Card fill and border come from the theme; the border is drawn again at the end.
		Gfx.box(graphics, x, y, width, height, 10, theme.control, theme.border);
		// The shared scene is drawn before any module content, so every branch paints over it. The
		// Zoom branch draws it a second time under a scaled matrix.
		Gfx.scene(graphics, VisualModulePreviews.scene(), x, y, width, height, 10, 0.5f);
		// Clips to the card inset by 2 on each side, so animated content, such as moving particles
		// or zoomed scenery, does not spill outside the rounded card.
		Gfx.scissor(graphics, x + 2, y + 2, width - 4, height - 4);

		float cx = x + width / 2;
		float cy = y + height / 2;
		// Baseline where figures stand, 44 above the card bottom. This keeps figures above the
		// caption strip, which spans from 32 to 10 above the bottom.
		float floor = y + height - 44;
		// A 200-tall card gives a scale of 3, which the previews use as a size unit. Cards 80 tall
		// or shorter give zero or negative scale.
		float scale = (height - 80) / 40f;
		// System.nanoTime has an arbitrary origin, so time is only used through differences, sines
		// and modulo, to get looping phases. clock is wall-clock milliseconds, used where a phase
		// is taken from the real time of day.
		double time = System.nanoTime() / 1_000_000_000.0;
		long clock = System.currentTimeMillis();

		/* Hit range: ring around the player, target in or out of reach. */
		if (module instanceof com.velratro.module.HitRange range) {
			// Target is in reach during the second half of each 3-second loop (time % 3 between
			// 1.5 and 3) and out of reach during the first half.
			boolean near = (time % 3) > 1.5;
			// OR-ing in a full alpha byte makes the configured RGB colour opaque regardless of
			// what the setting stores in its top byte.
			int color = 0xFF000000 | (near ? range.near.value : range.idle.value);
			VisualModulePreviews.player(graphics, "hitrange", cx - 30, floor, scale * 0.8f,
					Model3D.steve(), -0x1000000, 0, false);
			// The zombie stands 60 * scale / 3 to the right of the player when near and 130 *
			// scale / 3 when far. At scale 3 that is 60 or 130, against a ring radius of 95, so it
			// is inside the ring in one state and outside in the other.
			mob(graphics, "hitrange-mob", cx - 30 + (near ? 60 : 130) * scale / 3f, floor, scale * 0.7f, 0, 0);
			float radius = 95 * scale / 3f;
			// 72 dots at 5-degree steps (PI / 36). The vertical offset is squashed to 0.28 of the
			// radius, so the circle reads as a ring lying on the floor.
			for (int i = 0; i < 72; i++) {
				double a = i * Math.PI / 36;
				Gfx.rrect(graphics, cx - 30 + (float) Math.cos(a) * radius,
						floor - 4 + (float) Math.sin(a) * radius * 0.28f, 3.5f, 3.5f, 1.7f, color);
			}
			note(graphics, near ? "Цель достаётся" : "Цель далеко", x, y, width, height);
		}

		/* Cosmetics drawn on a standing player. */
		else if (module instanceof com.velratro.module.Nimb nimb) {
			// The style mode picks a colour theme. colors[0] is used for the glow and colors[1]
			// for the outline.
			int[] colors = com.velratro.module.FxEffects.colors(
					com.velratro.module.FxEffects.theme10(Draft.mode(nimb.style)));
			VisualModulePreviews.player(graphics, "nimb", cx, floor, scale, Model3D.steve(), -0x1000000, 0, false);
			// The halo starts 36 * scale above the floor, is raised by the height slider times 16
			// * scale, and bobs up and down by 2 with sin(2t).
			float y2 = floor - 36 * scale - (float) Draft.slider(nimb.height) * 16 * scale
					+ (float) Math.sin(time * 2) * 2;
			// The width is 22 * scale times the size percent; for example, size 100 at scale 3
			// gives 66.
			float ring = 22 * scale * (float) (Draft.slider(nimb.size) / 100.0);
			Gfx.glow(graphics, cx - ring / 2, y2 - 4, ring, 8, 4, 0xFF000000 | colors[0], 1.0f);
			Gfx.box(graphics, cx - ring / 2, y2 - 3, ring, 6, 3, 0x00000000, 0xFF000000 | colors[1]);
			note(graphics, "Нимб над головой", x, y, width, height);
		} else if (module instanceof com.velratro.module.Wings wings) {
			int[] colors = com.velratro.module.FxEffects.colors(
					com.velratro.module.FxEffects.wingTheme(Draft.mode(wings.style)));
			// Flap amplitude is 6. The speed percent scales the frequency, so speed 100 gives
			// sin(3t) and speed 50 gives sin(1.5t).
			float flap = (float) Math.sin(time * 3 * Draft.slider(wings.speed) / 100) * 6;
			float size = (float) (Draft.slider(wings.size) / 100.0);
			// side -1 draws the left wing and 1 draws the right. Segments run from i = 6 down to
			// 0, so the inner ones are painted last, on top.
			for (int side = -1; side <= 1; side += 2)
				for (int i = 6; i >= 0; i--) {
					// Each segment moves outward by (8 + 3i) * scale * size. On the left side the
					// width is also subtracted, so the wing mirrors the right one. Segment alpha
					// is max(1, 26 * (7 - i) / 7) in integer math: 26 for the innermost segment
					// and 3 for the outermost. The two theme colours alternate.
					Gfx.rrect(graphics, cx + side * (8 + i * 3) * scale * size
									- (side < 0 ? 10 * scale * size : 0),
							floor - 30 * scale - i * 2 * scale - flap,
							10 * scale * size, 18 * scale * size, 5 * scale,
							(Math.max(1, 26 * (7 - i) / 7)) << 24 | (i % 2 == 0 ? colors[0] : colors[1]));
				}
			// The player is drawn after the wings, so the figure covers their inner ends.
			VisualModulePreviews.player(graphics, "wings", cx, floor, scale,
					Model3D.steve(), -0x1000000, 0, false);
			note(graphics, "Крылья за спиной", x, y, width, height);
		} else if (module instanceof com.velratro.module.Aura aura) {
			int[] colors = com.velratro.module.FxEffects.colors(
					com.velratro.module.FxEffects.theme10(Draft.mode(aura.style)));
			// Base radius is 30 * scale times the size percent. Six ellipses, each 8% larger than
			// the last, are drawn from outermost to innermost. Each is a quarter as tall as it is
			// wide. Alpha rises from 6 on the outermost to 40 on the innermost.
			float radius = 30 * scale * (float) (Draft.slider(aura.size) / 100.0);
			for (int i = 5; i >= 0; i--) {
				Gfx.rrect(graphics, cx - radius * (1f + i * 0.08f),
						floor - 6 - radius * 0.25f * (1f + i * 0.08f),
						radius * 2 * (1f + i * 0.08f), radius * 0.5f * (1f + i * 0.08f),
						radius * 0.25f, Math.max(1, 40 * (6 - i) / 6) << 24 | colors[0]);
			}
			// The player goes on top so the aura reads as lying under the feet.
			VisualModulePreviews.player(graphics, "aura", cx, floor, scale,
					Model3D.steve(), -0x1000000, 0, false);
			note(graphics, "Аура под ногами", x, y, width, height);
		}

		/* Particles burst on the hit spot. */
		else if (module instanceof com.velratro.module.HitEffect effect) {
			int[] colors = com.velratro.module.FxEffects.colors(
					com.velratro.module.FxEffects.hitTheme(Draft.mode(effect.style)));
			mob(graphics, "hiteffect", cx, floor, scale * 0.9f, 0, 0);
			// Progress runs from 0 to 1 over each 1.4 seconds. It drives both the spread and the
			// fade, where alpha is 255 * (1 - progress).
			double progress = (time % 1.4) / 1.4;
			for (int i = 0; i < 22; i++) {
				// Angles step by 2.4 radians, which scatters the 22 sparks. (i * 7) % 18 varies
				// each spark's reach from 20 to 37 times scale; for i = 3 that is 21 % 18 = 3,
				// giving a reach of 23 * scale at full progress.
				double a = i * 2.4, r = progress * (20 + i * 7 % 18) * scale;
				Gfx.rrect(graphics, cx + (float) (Math.cos(a) * r),
						floor - 24 * scale + (float) (Math.sin(a) * r * 0.7), 3, 3, 1.5f,
						((int) (255 * (1 - progress))) << 24 | (i % 2 == 0 ? colors[0] : colors[1]));
			}
			note(graphics, "Эффект на месте удара", x, y, width, height);
		}

		/* Glow around the body and other player-attached cosmetics. */
		else if (module instanceof com.velratro.module.BodyGlow glow) {
			// A theme mode above 0 takes the first colour of the selected glow theme. Mode 0 takes
			// the palette colour; with colour animation on, its offset advances by time * 0.25,
			// and it is masked to RGB before alpha is added.
			int color = Draft.mode(glow.theme) > 0
					? com.velratro.module.FxEffects.colors(com.velratro.module.FxEffects.glowTheme(Draft.mode(glow.theme)))[0]
					: Palette.color(Draft.mode(glow.color),
							Draft.bool(glow.colorAnim) ? time * 0.25 : 0, 255) & 0xFFFFFF;
			float size = (float) (Draft.slider(glow.size) / 100.0);
			float power = (float) (Draft.slider(glow.alpha) / 100.0);
			// Nine pill-shaped layers are drawn from the largest (i = 8) to the smallest, each 3
			// scaled units narrower. Alpha is power * 34 * (9 - i) / 9, so at full power the
			// innermost layer has alpha 34 and the outermost about 3. The layers add up toward the
			// body.
			for (int i = 8; i >= 0; i--) {
				float w = (16 + i * 3) * scale * size, h = (34 + i * 3) * scale * size;
				Gfx.rrect(graphics, cx - w / 2, floor - 16 * scale - h / 2, w, h, w / 2,
						Math.max(1, (int) (power * 34 * (9 - i) / 9)) << 24 | color);
			}
			VisualModulePreviews.player(graphics, "bodyglow", cx, floor, scale, Model3D.steve(), -0x1000000, 0, false);
		} else if (module instanceof com.velratro.module.Cape cape) {
			int[] colors = com.velratro.module.FxEffects.colors(
					com.velratro.module.FxEffects.theme10(Draft.mode(cape.style)));
			float size = (float) (Draft.slider(cape.size) / 100.0);
			VisualModulePreviews.player(graphics, "cape", cx, floor, scale, Model3D.steve(), -0x1000000, 0, false);
			float w = 18 * scale * size, h = 24 * scale * size;
			// With waving on, the cape moves up and down by 3, at a rate set by the wave speed
			// percent; otherwise it stays still.
			float wave = Draft.bool(cape.wave) ? (float) Math.sin(time * 3 * Draft.slider(cape.waveSpeed) / 100) * 3 : 0;
			float left = cx - w / 2, top = floor - 32 * scale + wave;
			// Converts the alpha percent to a 0–255 byte; for example, 100 gives 255 and 50 gives
			// 127.
			int alpha = (int) (Draft.slider(cape.alpha) / 100.0 * 255);
			// Three halo layers, each 2 * scale larger, with alpha equal to the cape alpha divided
			// by 2, 3 and 4. At alpha 255 that gives 127, 85 and 63.
			for (int i = 0; i < 3; i++) {
				float grow = i * 2 * scale;
				Gfx.rrect(graphics, left - grow, top - grow / 2, w + grow * 2, h + grow, 4,
						Math.max(1, alpha / (i + 2)) << 24 | colors[0]);
			}
			Gfx.rrect(graphics, left, top, w, h, 3, alpha << 24 | colors[1]);
			// The highlight stripe slides down the cape at colourSpeed percent of one unit per
			// second and wraps at the cape height h.
			if (Draft.bool(cape.colorAnim))
				Gfx.rrect(graphics, left + 2, top + (float) ((time * Draft.slider(cape.colorSpeed) / 100) % h),
						w - 4, 3, 1.5f, Math.max(1, alpha * 3 / 4) << 24 | colors[0]);
			note(graphics, "Плащ за спиной", x, y, width, height);
		} else if (module instanceof com.velratro.module.Backpack backpack) {
			int[] colors = com.velratro.module.FxEffects.colors(
					com.velratro.module.FxEffects.theme10(Draft.mode(backpack.theme)));
			float size = (float) (Draft.slider(backpack.size) / 100.0);
			VisualModulePreviews.player(graphics, "backpack", cx, floor, scale, Model3D.steve(), -0x1000000, 0, false);
			// The backpack is shifted 2 * scale right of centre and bobs by 2 with sin(4t) when
			// bobbing is on.
			float w = 14 * scale * size, h = 16 * scale * size;
			float bob = Draft.bool(backpack.bob) ? (float) Math.sin(time * 4) * 2 : 0;
			float left = cx - w / 2 + 2 * scale, top = floor - 26 * scale + bob;
			int alpha = (int) (Draft.slider(backpack.alpha) / 100.0 * 255);
			// Three layers: a halo at a third of the alpha, the body at full alpha, and a top flap
			// a third as tall at half alpha.
			Gfx.rrect(graphics, left - 2, top - 2, w + 4, h + 4, 5, Math.max(1, alpha / 3) << 24 | colors[0]);
			Gfx.rrect(graphics, left, top, w, h, 4, alpha << 24 | colors[1]);
			Gfx.rrect(graphics, left + 2, top + 2, w - 4, h / 3, 2, Math.max(1, alpha / 2) << 24 | colors[0]);
			// The pill shows the name of the selected shape mode; the shape is not otherwise
			// drawn.
			VisualModulePreviews.pill(graphics, backpack.shape.modes[Draft.mode(backpack.shape)], x + 10, y + 8);
			note(graphics, "Рюкзак на спине", x, y, width, height);
		} else if (module instanceof com.velratro.module.Pet pet) {
			VisualModulePreviews.player(graphics, "pet", cx - 20, floor, scale * 0.9f, Model3D.steve(), -0x1000000, 0, false);
			int mode = Draft.mode(pet.theme);
			// The size percent is halved, so size 100 draws the pet at half the base 12-by-10
			// footprint.
			float size = (float) (Draft.slider(pet.size) / 100.0) * 0.5f;
			float px, py;
			// Place mode 0 puts the pet beside the player at distance * 20 * scale. With animation
			// on, sin swings it between -offset and +offset around the player; without it, it sits
			// at +offset. Any other place mode puts it on the shoulder, 10 * scale right and 30 *
			// scale up.
			if (Draft.mode(pet.place) == 0) {
				float offset = (float) Draft.slider(pet.distance) * 20 * scale;
				px = cx - 20 + (Draft.bool(pet.animate) ? (float) Math.sin(time * Draft.slider(pet.speed) / 100) * offset : offset);
				py = floor - 2;
			} else {
				px = cx - 20 + 10 * scale;
				py = floor - 30 * scale;
			}
			float w = 12 * scale * size, h = 10 * scale * size;
			float bounce = Draft.bool(pet.idle) ? (float) Math.sin(time * 5) * 2 : 0;
			// Theme mode 0 means no glow. Mode k above 0 uses theme k - 1, so mode 1 picks theme
			// 0.
			if (mode > 0) Gfx.glow(graphics, px - w, py - h + bounce, w * 2, h * 2, w,
					0xFF000000 | com.velratro.module.FxEffects.colors(
							com.velratro.module.FxEffects.theme10(mode - 1))[0], 0.5f);
			Gfx.rrect(graphics, px - w / 2, py - h + bounce, w, h, w / 3, 0xE0D0A060);
			// The two small dark circles sit at the body's top corners and rise with the same idle
			// bounce.
			Gfx.rrect(graphics, px - w / 2 - 2, py - h - 3 + bounce, 4, 4, 2, 0xE0101010);
			Gfx.rrect(graphics, px + w / 2 - 2, py - h - 3 + bounce, 4, 4, 2, 0xE0101010);
			VisualModulePreviews.pill(graphics, pet.kind.modes[Draft.mode(pet.kind)], x + 10, y + 8);
			note(graphics, Draft.mode(pet.place) == 0 ? "Питомец рядом" : "Питомец на плече", x, y, width, height);
		} else if (module instanceof com.velratro.module.Graffiti graffiti) {
			int[] colors = com.velratro.module.FxEffects.colors(
					com.velratro.module.FxEffects.theme10(Draft.mode(graffiti.theme)));
			// The slider value times 20 is the half-size of the square block outline, so a value
			// of 2 gives an 80-unit square.
			float size = (float) Draft.slider(graffiti.size) * 20f;
			int alpha = (int) (Draft.slider(graffiti.alpha) / 100.0 * 255);
			float x2 = cx, y2 = cy - 10;
			Gfx.box(graphics, x2 - size, y2 - size, size * 2, size * 2, 4, 0x40000000, 0x60FFFFFF);
			int mode = Draft.mode(graffiti.image);
			// The image mode indexes Graffiti.IMAGES directly, and the chosen string is drawn as
			// bold text in the middle of the block.
			String sign = com.velratro.module.Graffiti.IMAGES[mode];
			if (Draft.bool(graffiti.glow)) Gfx.glow(graphics, x2 - size * 0.6f, y2 - size * 0.6f,
					size * 1.2f, size * 1.2f, size * 0.4f, alpha << 24 | colors[0], 0.6f);
			center(graphics, Gfx.Face.BOLD, sign, x2, y2, alpha << 24 | colors[1], 16);
			if (Draft.bool(graffiti.colorAnim)) {
				// cycle repeats from 0 to 1 at colourSpeed percent per second. The ring of 24 dots
				// grows from 30% to 100% of size and fades as it grows.
				float cycle = (float) ((time * Draft.slider(graffiti.colorSpeed) / 100) % 1);
				float r = size * (0.3f + cycle * 0.7f);
				for (int i = 0; i < 24; i++) {
					double a = i * Math.PI * 2 / 24;
					Gfx.rrect(graphics, x2 + (float) Math.cos(a) * r, y2 + (float) Math.sin(a) * r,
							3, 3, 1.5f, Math.max(1, (int) (alpha * (1 - cycle))) << 24 | colors[0]);
				}
			}
			note(graphics, "Граффити на блоке", x, y, width, height);
		} else if (module instanceof com.velratro.module.Phrase phrase) {
			VisualModulePreviews.player(graphics, "phrase", cx, floor, scale, Model3D.steve(), -0x1000000, 0, false);
			int[] colors = com.velratro.module.FxEffects.colors(
					com.velratro.module.FxEffects.theme10(Draft.mode(phrase.theme)));
			int index = Draft.mode(phrase.phrase);
			// The last entry of PHRASES stands for custom text, which is read from the custom
			// setting. Any other index shows that entry.
			String text = index == com.velratro.module.Phrase.PHRASES.length - 1
					? Draft.text(phrase.custom) : com.velratro.module.Phrase.PHRASES[index];
			// An empty text falls back to a fixed short word, so the caption and pill always have
			// something to draw.
			if (text.isEmpty()) text = "GG";

			float capSize = 18f * (float) Draft.slider(phrase.size) / 100f;
			// Each loop lasts duration + 0.6 seconds. Fade ramps in over the first third of a
			// second and out over the last third. For example, with duration 2 the loop is 2.6
			// seconds: fade is 0.3 at pass 0.1, 1 at pass 1, and 0.3 at pass 2.5.
			double duration = Draft.slider(phrase.duration), pass = time % (duration + 0.6);
			float fade = (float) Math.min(1, pass * 3) * (float) Math.min(1, (duration + 0.6 - pass) * 3);
			// The word starts 36 * scale above the floor and rises 4 units per second through the
			// loop.
			float wordY = floor - 36 * scale - (float) (pass * 4);
			int anim = Draft.mode(phrase.anim);
			float dx = 0, dy = 0, mult = 1;
			// Mode 1 scales the size by fade. Mode 2 pulses the size by up to ±10%, shrinking as
			// pass approaches duration. Mode 3 shakes sideways by up to ±8, also shrinking. Mode 4
			// bobs vertically by ±4. Mode 5 multiplies the fade by a 0-to-1 blink. Other modes
			// draw the word unchanged.
			switch (anim) {
				case 1 -> mult = fade;
				case 2 -> mult = (float) (1 + Math.sin(pass * 8) * 0.1 * (1 - pass / duration));
				case 3 -> dx = (float) Math.sin(pass * 6) * 8 * (1 - (float) (pass / duration));
				case 4 -> dy = (float) Math.sin(pass * 4) * 4;
				case 5 -> fade *= (float) (0.5 + 0.5 * Math.sin(pass * 10));
				default -> {
				}
			}
			// Alpha comes from fade with a minimum of 1, and the RGB comes from the first theme
			// colour.
			int capColor = (Math.max(1, (int) (255 * fade))) << 24 | (colors[0] & 0xFFFFFF);
			if (Draft.bool(phrase.glow))
				Gfx.glow(graphics, cx + dx - capSize * 2, wordY + dy - capSize / 2,
						capSize * 4, capSize, capSize / 2, Math.max(1, (int) (120 * fade)) << 24 | colors[1], 0.5f);
			center(graphics, Gfx.Face.BOLD, text, cx + dx, wordY + dy, capColor, capSize * mult);
			VisualModulePreviews.pill(graphics, text, x + 10, y + 8);
		} else if (module instanceof com.velratro.module.AuctionHelper) {
			// Static scene: a fixed item in a panel beside a fixed chat command line.
			panel(graphics, cx - 120, cy - 40, 240, 80);
			item(graphics, class_1802.field_8288, cx - 104, cy - 16, 32);
			Gfx.text(graphics, Gfx.Face.MEDIUM, "/ah search Тотем бессмертия", cx - 62, cy, -1, 12);
			note(graphics, "Клавиша ищет предмет из руки", x, y, width, height);
		} else if (module instanceof com.velratro.module.InventoryManager) {
			// Five slots 40 apart. Slots 1 and 3 get translucent overlays in the two colours the
			// caption describes.
			for (int i = 0; i < 5; i++) {
				float sx = cx - 100 + i * 40;
				slot(graphics, sx, cy - 18, 36, false);
				item(graphics, new class_1792[]{class_1802.field_8802, class_1802.field_8463, class_1802.field_8634, class_1802.field_8288, class_1802.field_8102}[i], sx + 6, cy - 12, 24);
				if (i == 1) Gfx.rrect(graphics, sx, cy - 18, 36, 36, 6, 0x60FFA126);
				if (i == 3) Gfx.rrect(graphics, sx, cy - 18, 36, 36, 6, 0x80E5383B);
			}
			note(graphics, "Оранжевый - не там, красный - не хватает", x, y, width, height);
		}

		/* World atmosphere settings. */
		else if (module instanceof Atmosphere.SelfNametag tag) {
			VisualModulePreviews.player(graphics, "nametag", cx, floor, scale, Model3D.steve(), -0x1000000, 0, false);
			// The name shown is the string returned by the class_310 method chain, with a fixed
			// health number appended when health display is on.
			String name = class_310.method_1551().method_1548().method_1676();
			if (Draft.bool(tag.health)) name += "  20";
			Gfx.Face face = Draft.bool(tag.bold) ? Gfx.Face.BOLD : Gfx.Face.MEDIUM;
			// Colour mode 0 is plain white (-1); other modes take the palette colour at a fixed
			// offset of 0.1, so the tag does not animate.
			int color = Draft.mode(tag.color) == 0 ? -1 : Palette.color(Draft.mode(tag.color), 0.1, 255);
			// With the badge on, 18 units are reserved at the left for the logo image, and the
			// text shifts right by the same amount.
			float logo = Draft.bool(tag.badge) ? 18 : 0;
			// The plate width is the text width plus the badge space plus 14 of padding, and the
			// plate is centred on the player.
			float w = Gfx.width(face, name, 13) + logo + 14;
			float ty = floor - 34 * scale - 24;
			Gfx.rrect(graphics, cx - w / 2, ty, w, 20, 3, 0x70000000);
			if (logo > 0) Gfx.image(graphics, "logo", cx - w / 2 + 6, ty + 4, 13, -1);
			Gfx.text(graphics, face, name, cx - w / 2 + 7 + logo, ty + 10, color, 13);
			if (Draft.bool(tag.health)) heart(graphics, cx + w / 2 - 15, ty + 5, 0xFFFF5555);
			note(graphics, "Так вас видно от третьего лица", x, y, width, height);
		} else if (module instanceof Atmosphere.World world) {
			// The hour slider is truncated to a whole hour, and the rest of the branch compares it
			// to whole-hour boundaries.
			int hour = (int) Draft.slider(world.hour);
			int sky = Draft.mode(world.sky);
			// Sky modes 1 and 2 pick their own colour pairs, and every higher mode uses the third
			// pair. 28 columns wave with sin(0.8t + 0.45i) across the upper part of the card.
			if (sky > 0) {
				int[] colors = sky == 1 ? new int[]{0x30E090, 0x3060C0} : sky == 2
						? new int[]{0x8040D0, 0xD04090} : new int[]{0xFF8A30, 0xC03060};
				Gfx.rrect(graphics, x, y, width, height * 0.6f, 10, 0x80000000 | colors[1]);
				for (int i = 0; i < 28; i++) {
					Gfx.rrect(graphics, x + i * width / 28, y + 18 + (float) Math.sin(time * 0.8 + i * 0.45) * 14,
							width / 28f + 1, height * 0.22f, 4, 0x50000000 | colors[0]);
				}
			}
			if (Draft.bool(world.time)) {
				// Hours 5 and 19 darken by 0.4, hours 6 to 18 not at all, and hours 20 to 4 by
				// 0.68. Hours 6, 7, 17 and 18 also get an orange wash.
				double brightness = hour < 20 && hour >= 5 ? (hour == 5 || hour == 19 ? 0.4 : 0) : 0.68;
				if (hour == 6 || hour == 7 || hour == 17 || hour == 18)
					Gfx.rrect(graphics, x, y, width, height, 10, 0x50FF8A30);
				if (brightness > 0) Gfx.rrect(graphics, x, y, width, height, 10,
						com.velratro.gui.Gfx.a(0xFF081030, (float) brightness));
				// Night covers hours 19 to 5, spread over 11 hours; day covers 6 to 18, spread
				// over 13. The hour offset is computed in integer math with + 24 to avoid
				// negatives, then divided. For example, hour 12 gives d = 6 / 13 ≈ 0.46, and hour
				// 2 gives (2 - 19 + 24) % 24 / 11 = 7 / 11.
				boolean night = hour >= 19 || hour < 6;
				float d = (hour - (night ? 19 : 6) + 24) % 24 / (night ? 11f : 13f);
				// The body moves from left to right as d goes from 0 to 1 and rises along a sine
				// arc that peaks 55 above y + 90 at d = 0.5.
				float sx = x + 30 + (width - 80) * d, sy = y + 90 - (float) Math.sin(d * Math.PI) * 55;
				Gfx.glow(graphics, sx - 11, sy - 11, 22, 22, 11, night ? 0xFFB8C8FF : 0xFFFFE070, 1);
				Gfx.rrect(graphics, sx - 11, sy - 11, 22, 22, 11, night ? 0xFFDDE4FF : 0xFFFFE070);
			}
			int weather = Draft.mode(world.weather);
			// Weather modes 2 and up add a dark wash and 70 rain streaks. Streak i sits at x
			// offset (47i) % width and falls 320 units per second, wrapping at the card height.
			if (weather >= 2) {
				Gfx.rrect(graphics, x, y, width, height, 10, 0x40303848);
				for (int i = 0; i < 70; i++) {
					Gfx.fillRect(graphics, x + (i * 47) % (int) width,
							y + (float) ((i * 91 + time * 320) % height), 1, 9, 0x90B0C8FF);
				}
				// Mode 3 adds a white lightning flash for the first 120 milliseconds of every 2600
				// milliseconds of wall-clock time.
				if (weather == 3 && clock % 2600 < 120)
					Gfx.rrect(graphics, x, y, width, height, 10, 0x90FFFFFF);
			}
			note(graphics, Draft.bool(world.time) ? "Время суток: " + hour + ":00" : "Время как на сервере",
					x, y, width, height);
		} else if (module instanceof Atmosphere.Particles particles
				&& Draft.mode(particles.style) >= 5) {
			int mode = Draft.mode(particles.style);
			// Styles from 5 upward use a separate colour table indexed from 0 (mode - 5) and a
			// dedicated renderer, which is why this branch has to come before the general
			// Atmosphere.Particles branch below.
			int color = new int[]{0xFF7A1A, 0xFFD0A0, 0x8A6AE8, 0xFF9AC0, 0xD8FF70}[mode - 5];
			VisualModulePreviews.player(graphics, "particles", cx, floor, scale, Model3D.steve(), -0x1000000, 0, false);
			for (int i = 0; i < 36; i++) {
				// phase advances at 0.25 per second. The golden-ratio offsets (0.618 and 0.381)
				// spread the 36 particles evenly in time and across the width.
				double phase = (time * 0.25 + i * 0.618) % 1, step = i * 0.381 % 1;
				float px = x + (float) (step * width), py = y + (float) (phase * height);
				// Mode 5 dots rise from the bottom. In mode 6, only the first six particles draw
				// trails of 10 segments, each 22 alpha fainter than the last. Mode 7 draws faint,
				// wide blobs in five rows near the bottom. Mode 8 falls while swaying by ±10. Any
				// other style draws glowing dots at fixed heights that bob by ±8.
				if (mode == 5)
					Gfx.rrect(graphics, px, y + height - (float) (phase * height), 3, 3, 1.5f, 0xE0000000 | color);
				else if (mode == 6) {
					for (int t = 0; t < (i < 6 ? 10 : 0); t++)
						Gfx.rrect(graphics, px + t * 4 - (float) (phase * 60), py - t * 6, 4, 4, 2,
								(230 - t * 22) << 24 | color);
				} else if (mode == 7)
					Gfx.rrect(graphics, px - 20, y + height - 60 + i % 5 * 8, 40, 20, 10, 0x22000000 | color);
				else if (mode == 8)
					Gfx.rrect(graphics, px + (float) Math.sin(time * 2 + i) * 10, py, 6, 4, 2, 0xE0000000 | color);
				else
					Gfx.glow(graphics, px, y + height * (float) (i * 0.277 % 1) + (float) Math.sin(time + i) * 8,
							4, 4, 2, 0xFF000000 | color, 1);
			}
			note(graphics, particles.style.modes[mode], x, y, width, height);
		} else if (module instanceof Atmosphere.KillEffect effect
				&& Draft.mode(effect.fx) > 0) {
			int fx = Draft.mode(effect.fx);
			String preset = com.velratro.module.FxEffects.KILL[fx];
			// The preset name is looked up in a fixed list of theme names, and its position is
			// used as the colour theme. A name not in the list gives -1, which falls back to theme
			// 2. Like the branch above, this must stay before the general KillEffect branch.
			int presetTheme = Arrays.asList(new String[]{"Лава", "Пламя Края", "Душа", "Лёд", "Молния",
					"Чёрная дыра", "Листопад", "Золото", "Всплеск", "Неон", "Призма", "Звёзды",
					"Сгорание"}).indexOf(preset);
			int[] colors = com.velratro.module.FxEffects.colors(presetTheme < 0 ? 2 : presetTheme);

			/* Target gets hit first, then bursts into particles. */
			double cycle = time % 2.6;
			// Each loop lasts 2.6 seconds. For the first 1.2 seconds the zombie is shown, tinted
			// red at strength 0.6 from 0.9 seconds on. The last 1.4 seconds show the burst, with t
			// running from 0 to 1.
			if (cycle < 1.2) {
				mob(graphics, "kill", cx, floor, scale, 0xFFFF2020, cycle > 0.9 ? 0.6f : 0);
			} else {
				double t = (cycle - 1.2) / 1.4;
				for (int i = 0; i < 48; i++) {
					double a = i * 2.399;
					// 48 particles spread at the golden angle (about 2.399 radians), with reach 20
					// to 74 set by i % 7. Effect 6 reverses the motion so the particles collapse
					// inward. Colours alternate by the low bit of i, and alpha fades with t.
					double r = (fx == 6 ? 1 - t : t) * (20 + i % 7 * 9);
					Gfx.rrect(graphics, cx + (float) (Math.cos(a) * r),
							floor - 16 * scale + (float) (Math.sin(a) * r * 0.8), 5, 5, 2.5f,
							Math.max(1, (int) (255 * (1 - t))) << 24 | colors[i & 1]);
				}
			}
			note(graphics, preset, x, y, width, height);
		} else if (module instanceof Atmosphere.Particles particles) {
			VisualModulePreviews.player(graphics, "particles", cx, floor, scale, Model3D.steve(), -0x1000000, 0, false);
			double wiggle = time * Draft.slider(particles.speed) / 100;
			int mode = Draft.mode(particles.style);
			// The particle count is capped at 70 no matter how high the slider goes.
			int count = (int) Math.min(70, Draft.slider(particles.count));
			float size = (float) Draft.slider(particles.size) / 100;
			for (int i = 0; i < count; i++) {
				// ((v % w) + w) % w keeps positions inside the card even when v is negative. For
				// example, v = -5 with a width of 300 gives 295. Mode 1 drifts downward at 26
				// units per unit of wiggle; the other modes drift upward at 11.
				float px = x + (float) (((i * 73.3 + Math.sin(wiggle * 0.7 + i) * 14) % width + width) % width);
				float py = y + (float) (((i * 39.7 + (mode == 1 ? wiggle * 26 : -wiggle * 11)) % height + height) % height);
				int color = Palette.color(Draft.mode(particles.color), i * 0.07 + wiggle * 0.1, 230);
				// Mode 0 is a round dot. Mode 1 is a plus built from two bars. Mode 2 is a "+"
				// glyph. Mode 3 is a heart at a fixed size, ignoring the size slider. Any other
				// mode is a 1.5-wide vertical streak.
				if (mode == 0) Gfx.rrect(graphics, px, py, 4 * size, 4 * size, 2 * size, color);
				else if (mode == 1) {
					Gfx.fillRect(graphics, px - 3 * size, py, 7 * size, 1, color);
					Gfx.fillRect(graphics, px, py - 3 * size, 1, 7 * size, color);
				} else if (mode == 2) Gfx.text(graphics, Gfx.Face.BOLD, "+", px, py, color, 11 * size);
				else if (mode == 3) heart(graphics, px, py, color);
				else Gfx.fillRect(graphics, px, py, 1.5f, 7 * size, color);
			}
		} else if (module instanceof Atmosphere.KillEffect effect) {
			// Each loop is 1.2 seconds of hit plus the configured appear time. When the appear
			// slider is 0, cycle stays below 1.2, so the division in the else branch is never
			// reached.
			double appear = Draft.slider(effect.time), cycle = time % (1.2 + appear);
			if (cycle < 1.2) mob(graphics, "kill", cx, floor, scale, 0xFFFF2020, cycle > 0.9 ? 0.6f : 0);
			else {
				// t runs from 0 to 1 over the appear time and is passed to Shapes.hit as its
				// progress. The effect is drawn 0.9 above the model origin in an overlay with its
				// own 3D view.
				double t = (cycle - 1.2) / appear;
				VisualModulePreviews.overlay(graphics, "killfx", x, y, width, height,
						new Model3D.View(0.5f, 0.22f, scale, cx, floor - 16 * scale),
						game -> Shapes.hit(game, Draft.mode(effect.effect), new class_243(0, 0.9, 0),
								Draft.slider(effect.size), t,
								u -> Palette.color(Draft.mode(effect.color), u + time / 3, 255), 3));
			}
			note(graphics, cycle < 1.2 ? "Цель получает удар" : "Эффект на месте гибели", x, y, width, height);
		}

		/* Cycles through the enabled emotes on a posed figure. */
		else if (module instanceof com.velratro.module.Emotes emotes) {
			// Collects the indices of enabled emotes in NAMES order. When none are enabled, only
			// the caption is drawn.
			List<Integer> enabled = new ArrayList<>();
			for (int i = 0; i < com.velratro.module.Emotes.NAMES.length; i++)
				if (Draft.bool(emotes.enabledEmotes[i])) enabled.add(i);
			if (enabled.isEmpty()) note(graphics, "Все эмоции выключены", x, y, width, height);
			else {
				// Each emote plays for 2.5 seconds in turn. For example, with emotes 0, 3 and 5
				// enabled at time 6, (int) (6 / 2.5) = 2, and 2 % 3 = 2 picks emote 5 at phase
				// 1.0.
				int current = enabled.get((int) (time / 2.5) % enabled.size());
				float phase = (float) (time % 2.5);
				figure(graphics, "emote", cx, floor - 6, scale, 0.35f,
						model -> com.velratro.module.Emotes.animate(current, phase,
								model.method_32086("head"), model.method_32086("body"),
								model.method_32086("right_arm"), model.method_32086("left_arm"),
								model.method_32086("right_leg"), model.method_32086("left_leg")));
				VisualModulePreviews.pill(graphics, com.velratro.module.Emotes.NAMES[current], x + 10, y + 10);
				// One dot per enabled emote, 12 apart and centred; the dot for the current emote
				// is white.
				for (int i = 0; i < enabled.size(); i++)
					Gfx.rrect(graphics, cx - enabled.size() * 6 + i * 12, y + height - 22, 7, 7, 3.5f,
							i == (int) (time / 2.5) % enabled.size() ? -1 : 0x60FFFFFF);
			}
		}

		/* Hotbar and inventory helpers. */
		else if (module instanceof SlotCooldowns cooldowns) {
			float slotSize = 40;
			// Five 40-unit slots with 5-unit gaps span 220 units, so the row starts at cx - 110.
			float start = cx - 2.5f * (slotSize + 5) + 2.5f;
			// Only slots 1 and 2 cool down, looping every 12 and 30 seconds. Slots with a 0 timer
			// skip the overlay through the continue below.
			double[] timers = {0, 12, 30, 0, 0};
			for (int i = 0; i < 5; i++) {
				float sx = start + i * (slotSize + 5), sy = cy - slotSize / 2;
				slot(graphics, sx, sy, slotSize, false);
				item(graphics, bar(i), sx + 5, sy + 5, 30);
				// Remaining time counts down from the full timer toward 0 and then restarts; for
				// example, at time 5 slot 1 shows 12 - 5 = 7.
				double seconds = timers[i] == 0 ? 0 : timers[i] - (time % timers[i]);
				if (seconds <= 0) continue;
				// graphics.method_71048() runs before each cooling slot's gray overlay and
				// countdown text.
				graphics.method_71048();
				if (Draft.bool(cooldowns.gray)) Gfx.rrect(graphics, sx, sy, slotSize, slotSize, 6,
						Gfx.a(0xFF5A5A5A, (float) Draft.slider(cooldowns.grayAlpha) / 100));
				// Under 10 seconds, with tenths on, the text has one decimal place, so 7.34
				// becomes "7.3"; otherwise it is rounded up, so 7.34 becomes "8". Locale.ROOT
				// keeps a dot as the decimal separator in every system locale.
				String text = seconds < 10 && Draft.bool(cooldowns.tenths)
						? String.format(java.util.Locale.ROOT, "%.1f", seconds) : Integer.toString((int) Math.ceil(seconds));
				center(graphics, Gfx.Face.BOLD, text, sx + slotSize / 2, sy + slotSize / 2,
						Palette.color(Draft.mode(cooldowns.color), time / 4, 255),
						(float) Draft.slider(cooldowns.textSize) * 2);
			}
			note(graphics, "Секунды до использования предмета", x, y, width, height);
		} else if (module instanceof ScreenExtras.LowHp low) {
			double health = 10 - Math.abs(time % 6 - 3) * 3.2; // sweeps between low and full health
			// Health follows a triangle wave with a 6-second period: 10 at time % 6 = 3 and 0.4 at
			// the ends. The frame shows while health is below the hearts slider.
			boolean danger = health < Draft.slider(low.hearts);
			if (danger) {
				// With pulse on, the frame strength swings between 0.3 and 1.0 at sin(6t); without
				// it, it stays at full strength.
				double beat = Draft.bool(low.pulse) ? 0.65 + 0.35 * Math.sin(time * 6) : 1;
				for (int i = 0; i < 16; i++) {
					// Sixteen nested outlines, 2 units apart, fade inward with the square of the
					// distance. With strength 50 and beat 1, the outer one has alpha 100 and the
					// ninth (i = 8) has 25. Each step is drawn twice, 1 unit apart, so there are
					// no gaps between outlines.
					int alpha = (int) (Draft.slider(low.strength) * 2.0 * beat * Math.pow(1 - i / 16.0, 2));
					Gfx.box(graphics, x + i * 2, y + i * 2, width - i * 4, height - i * 4, 10, 0x00000000, (alpha << 24) | 0xE01010);
					Gfx.box(graphics, x + i * 2 + 1, y + i * 2 + 1, width - i * 4 - 2, height - i * 4 - 2, 10, 0x00000000, (alpha << 24) | 0xE01010);
				}
			}
			// Hearts are filled while their index is below the rounded-up health, so a health of
			// 3.2 fills four.
			for (int i = 0; i < 10; i++) heart(graphics, cx - 72 + i * 14, y + height - 60, i < Math.ceil(health) ? 0xFFFF3B3B : 0xFF401818);
			note(graphics, danger ? "Здоровья мало: рамка видна" : "Здоровья достаточно", x, y, width, height);
		} else if (module instanceof ScreenExtras.ItemHighlight highlight) {
			class_1792[] items = {class_1802.field_8288, class_1802.field_8463, class_1802.field_8634, class_1802.field_8574, class_1802.field_8833, class_1802.field_8831};
			// The sixth slot is paired with null, so its item is always shown without a highlight.
			// The null check also keeps i below 5 when the five-entry colour array is indexed.
			Setting.Bool[] enabled = {highlight.totem, highlight.apple, highlight.pearl, highlight.potion, highlight.elytra, null};
			for (int i = 0; i < 6; i++) {
				float sx = cx - 81 + (i % 3) * 56, sy = cy - 52 + (i / 3) * 56;
				slot(graphics, sx, sy, 50, false);
				if (enabled[i] != null && Draft.bool(enabled[i])) {
					int color = 0xFF000000 | Draft.color(new Setting.Color[]{highlight.totemColor, highlight.appleColor, highlight.pearlColor, highlight.potionColor, highlight.elytraColor}[i]);
					// An enabled item gets a 28%-alpha fill over the slot and a solid bar along
					// the bottom; the item is drawn after, on top.
					Gfx.rrect(graphics, sx + 1, sy + 1, 48, 48, 6, Gfx.a(color, 0.28f));
					Gfx.rrect(graphics, sx + 4, sy + 45, 42, 3, 1.5f, color);
				}
				item(graphics, items[i], sx + 9, sy + 9, 32);
			}
		} else if (module instanceof ScreenExtras.ShulkerPreview shulker) {
			// Ten stacks for the preview window, with class_1799.field_8037 entries standing for
			// blank positions between them.
			List<class_1799> goods = List.of(new class_1799(class_1802.field_8477, 12), new class_1799(class_1802.field_8463, 3), new class_1799(class_1802.field_8634, 16), class_1799.field_8037, new class_1799(class_1802.field_8288), new class_1799(class_1802.field_8802), class_1799.field_8037, new class_1799(class_1802.field_8107, 64), class_1799.field_8037, new class_1799(class_1802.field_8281, 32));
			slot(graphics, cx - 24, y + height - 84, 48, true);
			item(graphics, class_1802.field_8545, cx - 16, y + height - 76, 32);
			// The window is scaled by the smaller of 1.7 and (width - 96) / 170, so it fits the
			// card, and then by the size percent capped at 100%.
			float previewScale = Math.min(1.7f, (width - 96) / 170f) * (float) Math.min(1, Draft.slider(shulker.size) / 100.0);
			// shulker.window takes raw screen coordinates, so card positions are mapped by hand
			// using the current Gfx origin and scale. Those values and the alpha are saved first.
			float rx = Gfx.guiX(0), ry = Gfx.guiY(0), rs = Gfx.scale(), alpha = Gfx.getAlpha();
			shulker.window(graphics, rx + (cx - 85 * previewScale) * rs, ry + (y + 30) * rs, previewScale * rs, "Шалкер", goods);
			// Re-applies the saved Gfx origin, scale and alpha, so the caption below is drawn the
			// same way as before the window call.
			Gfx.begin(rx, ry, rs);
			Gfx.setAlpha(alpha);
			note(graphics, "Наведите на шалкер в инвентаре", x, y, width, height);
		} else if (module instanceof ScreenExtras.HitSounds hitSounds) {
			double cycle = time % 1.4;
			// The arm swings as a half sine during the first 0.35 seconds of each 1.4-second loop.
			// The zombie flashes red from 0.18 to 0.5 seconds, and impact rings fade out between
			// 0.18 and 0.8 seconds.
			float swingAmount = cycle < 0.35 ? (float) Math.sin(cycle / 0.35 * Math.PI) : 0;
			figure(graphics, "hs", cx - 52, floor, scale, 1.2f, model -> swing(model, swingAmount, false));
			mob(graphics, "hsmob", cx + 52, floor, scale, 0xFFFF2020, cycle > 0.18 && cycle < 0.5 ? 0.55f : 0);
			if (cycle > 0.18 && cycle < 0.8) for (int i = 0; i < 3; i++)
				Gfx.box(graphics, cx - 12 - i * 9, cy - 40 - i * 9, 24 + i * 18, 24 + i * 18, 12 + i * 9, 0, Gfx.a(-1, (float) (0.8 - cycle) / (i + 1)));
			long hit = (long) (time / 1.4);
			// A sound plays at most once per loop: only while the card is hovered, only after the
			// 0.18-second impact, and only when the loop index differs from lastSwing.
			if (hovered && cycle > 0.18 && hit != lastSwing) {
				lastSwing = hit;
				Draft.preview(hitSounds.settings, hitSounds::playSelected);
			}
			note(graphics, "Звук: " + ScreenExtras.HitSounds.NAMES[Draft.mode(hitSounds.sound)] + (hovered ? "" : " (наведите, чтобы услышать)"), x, y, width, height);
		} else if (module instanceof com.velratro.module.ShiftTap shiftTap) {
			// The sliders hold milliseconds and are converted to seconds here.
			double delay = Draft.slider(shiftTap.delay) / 1000, duration = Draft.slider(shiftTap.duration) / 1000;
			// The loop length is 2.4 seconds, but the swing phase divides by 2.2, so it runs
			// slightly past 1 at the end of each loop.
			double cycle = time % 2.4 / 2.2;
			float swingAmount = cycle < 0.30 ? (float) Math.sin(cycle / 0.30 * Math.PI) : 0;
			// Sneaking starts 0.35 seconds into each 2.4-second loop, plus three times the delay,
			// and lasts three times the duration, so short timings stay visible. For example, 100
			// ms of delay and 200 ms of duration sneak from 0.65 to 1.25 seconds.
			double sneakStart = time % 2.4 - 0.35 - delay * 3;
			boolean sneaking = sneakStart >= 0 && sneakStart < duration * 3;
			figure(graphics, "tap", cx - 48, floor, scale, 1.2f, model -> swing(model, swingAmount, sneaking));
			mob(graphics, "tapmob", cx + 54, floor, scale, 0xFFFF2020, cycle > 0.14 && cycle < 0.35 ? 0.55f : 0);
			VisualModulePreviews.pill(graphics, sneaking ? "Shift нажат" : "Удар", x + 10, y + 10);
			note(graphics, "Задержка " + (int) Draft.slider(shiftTap.delay)
					+ " мс, присед " + (int) Draft.slider(shiftTap.duration) + " мс", x, y, width, height);
		} else if (module instanceof com.velratro.module.FastExp exp) {
			// Both rows hold the seconds between throws: 1 / 5 for the vanilla row and ticks / 20
			// for the configured row. The rate text shows the inverse, so 1 tick reads as 20 per
			// second.
			double vanilla = 5, configured = Draft.slider(exp.ticks) / 20;
			String[] titles = {"В игре", "С Fast Exp"};
			double[] values = {1 / vanilla, configured};
			for (int row = 0; row < 2; row++) {
				float y2 = y + 70 + row * 100;
				panel(graphics, x + 12, y2 - 36, width - 62, 76);
				Gfx.text(graphics, Gfx.Face.BOLD, titles[row], x + 22, y2 - 22, -1, 12);
				String rate = String.format(java.util.Locale.ROOT, "%.0f в сек", 1 / values[row]);
				Gfx.text(graphics, Gfx.Face.MEDIUM, rate, x + width - 60 - Gfx.width(Gfx.Face.MEDIUM, rate, 11), y2 - 22, 0xFFB8BEC8, 11);
				item(graphics, class_1802.field_8287, x + 20, y2 - 4, 30);
				// Bottles are launched every two intervals, so the animation runs at half speed.
				// Each bottle takes 1 second along a 16-unit arc; at an interval of 0.1 seconds,
				// up to five bottles are in flight at once.
				double every = values[row] * 2, travel = 1.0;
				for (double t = time % every; t < travel; t += every) {
					float across = x + 52 + (float) (t / travel) * (width - 124);
					item(graphics, class_1802.field_8287, across, y2 - (float) Math.sin(t / travel * Math.PI) * 16, 18);
				}
			}
		} else if (module instanceof com.velratro.module.ItemHelper helper) {
			VisualModulePreviews.player(graphics, "helper", cx, floor - 10, scale * 0.8f,
					Model3D.steve(), -0x1000000, 0, false);
			boolean manual = Draft.bool(helper.manual);
			// Without manual mode, a 3-by-3-by-3 example box is shown.
			double boxWidth = manual ? Draft.slider(helper.width) : 3;
			double boxHeight = manual ? Draft.slider(helper.height) : 3;
			double depth = manual ? Draft.slider(helper.depth) : 3;
			// Shrinks the box so its largest side is at most 2.6, while smaller boxes keep their
			// real size. For example, 5 by 2 by 3 gives fit = 0.52.
			float fit = (float) (2.6 / Math.max(2.6, Math.max(boxWidth, Math.max(boxHeight, depth))));
			Model3D.View view = new Model3D.View(0.65f, 0.35f, scale * 0.8f, cx, floor - 10 - 16 * scale * 0.8f);
			// The box is centred on x and z and stands on y = 0, at the player's feet in the
			// overlay view.
			class_238 box = new class_238(-boxWidth / 2 * fit, 0, -depth / 2 * fit,
					boxWidth / 2 * fit, boxHeight * fit, depth / 2 * fit);
			VisualModulePreviews.overlay(graphics, "helperfx", x, y, width, height, view, game -> {
				int color = Palette.color(Draft.mode(helper.color), time / 4, 255);
				Shapes.hitbox(game, 0, box, u -> color, (float) Draft.slider(helper.line), 0.0);
				if (Draft.bool(helper.fill)) Shapes.blockFill(game, 0, box, u -> color, 45, 0.0);
			});
			item(graphics, class_1802.field_22021, x + 12, y + 12, 28);
			note(graphics, manual ? "Ваш размер: " + (int) boxWidth + "×" + (int) boxHeight + "×" + (int) depth
					: "Пример области. Настоящий размер замеряется в игре", x, y, width, height);
		} else if (module instanceof com.velratro.module.MaceHelper mace) {
			// Charge rises from 0 to 1 over 2.2 seconds of wall-clock time and then holds at full
			// for the last second of each 3.2-second loop. Its colour comes from the stage for
			// that progress.
			float progress = Math.min(1, (clock % 3200) / 2200f);
			int color = 0xFF000000 | com.velratro.module.MaceHelper.COLORS[
					com.velratro.module.MaceHelper.stage(progress)];
			if (Draft.bool(mace.tint))
				Gfx.glow(graphics, cx - 44, cy - 74, 88, 88, 44, color,
						(float) Draft.slider(mace.tintPower) / 100);
			item(graphics, class_1802.field_49814, cx - 44, cy - 74, 88);

			// The bar length is twice the slider value, capped at the card width minus 60. The
			// filled part is at least 10 wide, so its rounded ends still show at low charge.
			float length = (float) Math.min(width - 60, Draft.slider(mace.length) * 2);
			if (Draft.bool(mace.bar)) {
				Gfx.rrect(graphics, cx - length / 2, cy + 32, length, 10, 5, 0xB0000000);
				Gfx.rrect(graphics, cx - length / 2, cy + 32, Math.max(10, length * progress), 10, 5, color);
			}
			if (Draft.bool(mace.percent))
				center(graphics, Gfx.Face.BOLD, progress >= 1 ? "Заряжена"
						: Math.round(progress * 100) + "%", cx, cy + 62, color, 18);
		} else if (module instanceof com.velratro.module.ItemSwap swap) {
			double cycle = time % 3;
			// ItemSwap.preview is called for each side with 0 when its mode is 0 and 1 otherwise,
			// before any icons are drawn.
			com.velratro.module.ItemSwap.preview(Draft.mode(swap.first) == 0 ? 0 : 1, 0);
			com.velratro.module.ItemSwap.preview(Draft.mode(swap.second) == 0 ? 0 : 1, 0);
			// The exchange stays at 0 until 1.2 seconds, rises to 1 by 1.6, holds, and then drops
			// back to 0 between 2.6 and 3.0 seconds. For example, at cycle 1.4 it is 0.5.
			float exchange = (float) Math.max(0, Math.min(1, (cycle - 1.2) / 0.4));
			if (cycle > 2.6) exchange = (float) Math.max(0, 1 - (cycle - 2.6) / 0.4);

			float left = cx - 90, right = cx + 40, slotY = cy - 24;
			slot(graphics, left, slotY, 50, true);
			slot(graphics, right, slotY, 50, false);
			center(graphics, Gfx.Face.BOLD, "Вторая рука", left + 25, slotY - 14, -1, 11);
			center(graphics, Gfx.Face.BOLD, "Инвентарь", right + 25, slotY - 14, -1, 11);

			int kindA = com.velratro.module.ItemSwap.INSTANCE.previewKind(swap.first, Draft.mode(swap.first));
			int kindB = com.velratro.module.ItemSwap.INSTANCE.previewKind(swap.second, Draft.mode(swap.second));
			// Kind 1 takes its sub-type from the sphere setting; every other kind uses the
			// talisman setting.
			int subA = kindA == 1 ? Draft.mode(swap.firstSphere) : Draft.mode(swap.firstTalisman);
			int subB = kindB == 1 ? Draft.mode(swap.secondSphere) : Draft.mode(swap.secondTalisman);
			// The two icons trade places linearly, and one arcs up while the other arcs down by up
			// to 30, so they pass without overlapping.
			float aa = left + (right - left) * exchange, bb = right + (left - right) * exchange;
			com.velratro.module.ItemSwap.drawCatalogIcon(graphics, kindA, subA, aa + 5,
					slotY + 5 - (float) Math.sin(exchange * Math.PI) * 30, 40);
			com.velratro.module.ItemSwap.drawCatalogIcon(graphics, kindB, subB, bb + 5,
					slotY + 5 + (float) Math.sin(exchange * Math.PI) * 30, 40);
			note(graphics, "По клавише " + com.velratro.module.KeyNames.name(Draft.key(swap.swapKey))
					+ " предметы меняются местами", x, y, width, height);
		} else if (module instanceof com.velratro.module.AutoClicker clicker) {
			double[] speeds = {Draft.slider(clicker.leftCps), Draft.slider(clicker.rightCps)};
			String[] names = {"ЛКМ", "ПКМ"};
			for (int i = 0; i < 2; i++) {
				float bx = cx - 90 + i * 100;
				// A button is pressed during the first half of each click period, so 10 CPS
				// toggles it every 0.05 seconds.
				boolean clicking = (time * speeds[i]) % 1 < 0.5;
				Gfx.box(graphics, bx, cy - 50, 80, 100, 26, clicking ? -1 : 0xD0101319, 0x70FFFFFF);
				center(graphics, Gfx.Face.BOLD, names[i], bx + 40, cy - 8, clicking ? 0xFF101319 : -1, 17);
				center(graphics, Gfx.Face.MEDIUM, (int) speeds[i] + " CPS", bx + 40, cy + 18,
						clicking ? 0xFF3A4150 : 0xFFB8BEC8, 12);
			}
			note(graphics, "Клики идут, пока работает клавиша", x, y, width, height);
		} else if (module instanceof com.velratro.module.SlotLock lock) {
			// The selection highlight moves to the next of the five slots every 1.2 seconds.
			int protectedNow = (int) (time / 1.2) % 5;
			for (int i = 0; i < 5; i++) {
				float sx = cx - 115 + i * 46 + 2, sy = cy - 21;
				slot(graphics, sx, sy, 42, i == protectedNow);
				item(graphics, bar(i), sx + 6, sy + 6, 30);
				// Slot 0 always shows the lock, whatever its setting. The other slots show it only
				// when their own setting is on.
				if (Draft.bool(lock.slots[i]) || i == 0) {
					graphics.method_71048();
					int icon = Palette.color(Draft.mode(lock.iconColor), time / 4, 255);
					Gfx.rrect(graphics, sx + 29, sy - 5, 12, 12, 6, 0xE0000000);
					Gfx.box(graphics, sx + 32, sy - 4, 6, 8, 3, 0, icon);
					Gfx.rrect(graphics, sx + 30, sy, 10, 7, 2, icon);
				}
			}
			note(graphics, "Замок: " + com.velratro.module.KeyNames.name(Draft.key(lock.toggleKey)), x, y, width, height);
		} else if (module instanceof com.velratro.module.ChestTools chest) {
			int layout = Draft.mode(chest.view), side = Draft.mode(chest.place);
			float ui = (float) Draft.slider(chest.size) / 100, separation = (float) Draft.slider(chest.gap) * 1.4f;
			// Button width depends on the view mode: 90 * ui for view 0, a square of itemSize for
			// view 1, and 108 * ui for view 2. Every button is itemSize tall, and the corner
			// radius is capped at half of that height.
			float itemSize = 20 * ui, step = layout == 1 ? itemSize
					: layout == 2 ? 108 * ui : 90 * ui, corner = Math.min(itemSize / 2, (float) Draft.slider(chest.round));
			String[] names = {"Сортировать", "Положить всё", "Взять всё", "Сложить и сорт.", "Выбросить всё"};
			class_1792[] icons = {class_1802.field_8239, class_1802.field_8106,
					class_1802.field_27023, class_1802.field_8857, class_1802.field_8187};
			java.util.List<Integer> shown = new java.util.ArrayList<>();
			for (int i = 0; i < 5; i++)
				if (Draft.bool(chest.shown[i])) shown.add(i);

			// For places 2 and up, the buttons run left to right, above the chest for place 2 and
			// below it otherwise. For places 0 and 1, they stack top to bottom, to the right or to
			// the left of the chest.
			boolean vertical = side >= 2;
			panel(graphics, cx - 54, cy - 34, 108, 68); // simple open-chest silhouette
			for (int i = 0; i < 12; i++)
				slot(graphics, cx - 48 + i % 4 * 25, cy - 30 + i / 4 * 21, 19, false);

			// For example, three buttons in view 0 with ui 1 and a gap slider of 5 (separation 7)
			// at place 0 give total = 3 * (20 + 7) - 7 = 74, so the stack starts at cy - 37.
			float total = shown.size() * ((vertical ? step : itemSize) + separation) - separation;
			float sx = vertical ? cx - total / 2 : side == 0 ? cx + 60 : cx - 60 - step;
			float sy = vertical ? side == 2 ? cy - 42 - itemSize : cy + 42 : cy - total / 2;
			// The white border moves to the next shown button every second; -1 means there is
			// nothing to highlight.
			int active = shown.isEmpty() ? -1 : (int) (time % shown.size());
			for (int i = 0; i < shown.size(); i++) {
				int id = shown.get(i);
				Gfx.box(graphics, sx, sy, step, itemSize, corner,
						((int) (Draft.slider(chest.opacity) * 2.55) << 24) | 0x17171C,
						i == active ? -1 : 0x50FFFFFF);
				if (layout > 0) item(graphics, icons[id], sx + (layout == 1 ? 2 * ui : 4 * ui),
						sy + 2 * ui, itemSize - 4 * ui);
				if (layout != 1)
					Gfx.text(graphics, Gfx.Face.MEDIUM, names[id],
							sx + (layout == 2 ? itemSize + 2 * ui : 5 * ui), sy + itemSize / 2,
							-1, 9 * ui);
				if (vertical) sx += step + separation; else sy += itemSize + separation;
			}
		} else if (module instanceof com.velratro.module.ItemScroller) {
			float cell = 30;
			// phase reaches 1 at 2.6 seconds and keeps growing for the rest of the 3.2-second
			// loop. The items and the cursor stay in their final places during that time.
			double cycle = time % 3.2, phase = cycle / 2.6;
			for (int row = 0; row < 2; row++)
				for (int i = 0; i < 6; i++) {
					float sx = cx - 99 + i * 33, sy = row == 0 ? cy - 66 : cy + 22;
					slot(graphics, sx, sy, cell, false);
					// The item in column i moves from the bottom row to the top once phase * 6
					// passes i + 0.5, so items move up one by one from left to right.
					if (row == (phase * 6 > i + 0.5 ? 0 : 1)) item(graphics, bar(i), sx + 5, sy + 5, 20);
				}
			Gfx.rrect(graphics, cx - 99 + (float) (Math.min(1, phase)) * 6 * 33 - 6, cy + 30, 10, 10, 5,
					-1);
			note(graphics, "Ведите мышью: предметы переносятся сами", x, y, width, height);
		} else if (module instanceof com.velratro.module.AutoTool) {
			// The displayed tool and the highlighted block change together every 1.6 seconds,
			// cycling through three pairs.
			int active = (int) (time / 1.6) % 3;
			class_1792[] tools = {class_1802.field_20391, class_1802.field_8831, class_1802.field_8583};
			class_1792[] blocks = {class_1802.field_8377, class_1802.field_8250, class_1802.field_8556};
			item(graphics, tools[active], cx - 32, cy - 92, 64);
			for (int i = 0; i < 3; i++) {
				float bx = cx - 87 + i * 60;
				slot(graphics, bx, cy, 52, i == active);
				item(graphics, blocks[i], bx + 10, cy + 10, 32);
			}
			note(graphics, "Берётся лучший инструмент для блока", x, y, width, height);
		} else if (module instanceof com.velratro.module.AutoSprint) {
			// Legs and arms swing in opposite directions by ±0.9 at sin(9t), with the body leaning
			// a fixed 0.15.
			float step = (float) Math.sin(time * 9) * 0.9f;
			figure(graphics, "sprint", cx, floor, scale, 1.35f, model -> {
				part(model, "right_leg", step);
				part(model, "left_leg", -step);
				part(model, "right_arm", -step);
				part(model, "left_arm", step);
				part(model, "body", 0.15f);
			});
			for (int i = 0; i < 5; i++)
				Gfx.rrect(graphics, x + 20 + (float) ((i * 61 - time * 120) % 90 + 90) % 90, cy - 40 + i * 24,
						28, 2, 1, 0x90FFFFFF);
			note(graphics, "Бег включается сам", x, y, width, height);
		} else if (module instanceof com.velratro.module.Zoom zoom) {
			double cycle = time % 4;
			// Each 4-second loop holds at 1× for 1.2 seconds, ramps linearly to the zoom level
			// over 0.5 seconds, holds until 3.2 seconds, and then snaps back. For example, level 4
			// at cycle 1.45 gives 1 + 3 * 0.5 = 2.5.
			double level = cycle < 1.2 ? 1 : cycle < 1.7 ? 1 + (Draft.slider(zoom.level) - 1) * (cycle - 1.2) / 0.5
					: cycle < 3.2 ? Draft.slider(zoom.level) : 1;
			graphics.method_51448().pushMatrix();
			float gx = Gfx.guiX(cx), gy = Gfx.guiY(cy);
			// Translating to the card centre, scaling, and translating back zooms the scene around
			// the centre instead of the top-left corner. The clip set earlier keeps the enlarged
			// scene inside the card.
			graphics.method_51448().translate(gx, gy);
			graphics.method_51448().scale((float) level, (float) level);
			graphics.method_51448().translate(-gx, -gy);
			Gfx.scene(graphics, VisualModulePreviews.scene(), x, y, width, height, 10, 0.5f);
			graphics.method_51448().popMatrix();
			note(graphics, level > 1.05 ? String.format(java.util.Locale.ROOT, "Увеличение %.1f×", level) : "Обычный вид", x, y, width, height);
		} else if (module instanceof com.velratro.module.FreeLook) {
			// Only the view yaw changes, swinging ±2.6 radians; the empty callback leaves the
			// default pose.
			figure(graphics, "freelook", cx, floor, scale, (float) (Math.sin(time * 0.8) * 2.6), model -> {
			});
			note(graphics, "Камера вращается, персонаж не поворачивается", x, y, width, height);
		} else if (module instanceof com.velratro.module.CleanView) {
			// The two halves of each 4-second loop alternate: fire columns and a green haze, then
			// nothing.
			boolean clean = time % 4 > 2;
			if (!clean) {
				for (int i = 0; i < 9; i++) {
					float fx = x + i * width / 9, fh = 60 + (float) Math.sin(time * 7 + i * 1.7) * 18;
					Gfx.gradient(graphics, fx, y + height - fh, width / 9 + 1, fh, 0xFF8A00, 0xD0FF5A00);
				}
				Gfx.rrect(graphics, x, y, width, height, 10, 0x40208030);
			}
			note(graphics, clean ? "С Clear Screen" : "Без неё: огонь и туман мешают", x, y, width, height);
		} else if (module instanceof com.velratro.module.Volume) {
			panel(graphics, x + 24, cy - 70, width - 48, 130);
			for (int i = 0; i < 14; i++) {
				// Fourteen bars bounce with |sin|; every third bar can reach 90 and the others 55.
				float level = (float) Math.abs(Math.sin(time * 3 + i * 0.7)) * (i % 3 == 0 ? 90 : 55);
				Gfx.rrect(graphics, x + 42 + i * (width - 90) / 14, cy + 40 - level, 8, level, 4, -1);
			}
			note(graphics, "Громкие звуки тише, остальные как были", x, y, width, height);
		}

		/* Information and automation helpers. */
		else if (module instanceof GameHelpers.EffectNotify) {
			// The toast slides up over the first quarter second of each 3-second loop and back
			// down over the last quarter second. Its text alternates on every other loop.
			float hint = (float) (time % 3), enter = Math.min(1, hint * 4) * Math.min(1, (3 - hint) * 4);
			panel(graphics, cx - 90, y + height - 80 + (1 - enter) * 60, 180, 34);
			item(graphics, class_1802.field_8574, cx - 80, y + height - 75 + (1 - enter) * 60, 24);
			Gfx.text(graphics, Gfx.Face.BOLD, (int) (time / 3) % 2 == 0 ? "Эффект: Скорость" : "Скорость кончается",
					cx - 48, y + height - 63 + (1 - enter) * 60, -1, 12);
		} else if (module instanceof Extras.Animations anim) {
			// Arrival progress is the elapsed milliseconds within each 2.4-second loop divided by
			// the arrival time, capped at 1, then eased with a cubic ease-out.
			float appear = (float) Math.min(1, (time % 2.4) * 1000 / Draft.slider(anim.arriveTime));
			float ease = 1 - (1 - appear) * (1 - appear) * (1 - appear);
			float dx = 0, dy = 0, amount = (float) Draft.slider(anim.arrivePower) * 2;
			// Style 1 enters from the left and style 3 from the right, both at three times the
			// power. Style 2 bounces with a decaying sine. Other styles rise from below.
			if (Draft.bool(anim.arrive)) switch (Draft.mode(anim.arriveStyle)) {
				case 1 -> dx = -(1 - ease) * amount * 3;
				case 3 -> dx = (1 - ease) * amount * 3;
				case 2 -> dy = -(float) Math.abs(Math.sin(ease * Math.PI * 2) * (1 - ease)) * amount;
				default -> dy = (1 - ease) * amount;
			}
			panel(graphics, x + 24 + dx, cy - 30 + dy, width - 90, 24);
			Gfx.text(graphics, Gfx.Face.MEDIUM, "<Steve> привет", x + 34 + dx, cy - 18 + dy, -1, 12);
			panel(graphics, x + 24, cy + 40, width - 48, 24);
			if (Draft.bool(anim.send)) {
				// The sent message runs half a loop (1.2 seconds) out of step with the arriving
				// one, eases quadratically, and fades with 1 - p². It is hidden once its progress
				// passes 0.97.
				float outgoingPro = (float) Math.min(1, ((time + 1.2) % 2.4) * 1000
						/ Draft.slider(anim.sendTime));
				float send = 1 - (1 - outgoingPro) * (1 - outgoingPro);
				float outX = x + 34, outY = cy + 52;
				// Style 1 slides right across half the card. Style 2 lifts 8 units. Style 3 moves
				// up and to the right along an arc. Other styles rise 60 units.
				switch (Draft.mode(anim.sendStyle)) {
					case 1 -> outX += send * width * 0.5f;
					case 2 -> outY -= send * 8;
					case 3 -> { outX += send * 90; outY -= (float) Math.sin(send * Math.PI * 0.75) * 70; }
					default -> outY -= send * 60;
				}
				if (outgoingPro < 0.97f) Gfx.text(graphics, Gfx.Face.MEDIUM, "всем удачи", outX, outY,
						(int) (255 * (1 - outgoingPro * outgoingPro)) << 24 | Draft.color(anim.sendColor), 12);
			}
			note(graphics, "Приход и отправка сообщения", x, y, width, height);
		} else if (module instanceof Extras.ItemPhysic) {
			item(graphics, class_1802.field_8802, cx - 44, cy, 36);
			item(graphics, class_1802.field_8279, cx + 10, cy + 8, 30);
			note(graphics, "Предметы лежат на земле", x, y, width, height);
		} else if (module instanceof Extras.MotionBlur blur) {
			float spread = (float) Math.sin(time * 3) * 60f;
			// One copy, plus one per 15 of strength; for example, strength 45 gives four copies.
			// Copies trail 9 units apart, and the sign of cos(3t) points the trail against the
			// current direction of the sin(3t) motion. The i = 0 copy is drawn last, on top.
			for (int i = (int) (Draft.slider(blur.strength) / 15); i >= 0; i--)
				item(graphics, class_1802.field_8634, cx - 20 + spread - i * 9 * (float) Math.signum(Math.cos(time * 3)), cy - 20, 40);
			note(graphics, "След от движения камеры", x, y, width, height);
		} else if (module instanceof Extras.AutoCommand auto) {
			panel(graphics, x + 24, cy - 18, width - 48, 36);
			// Shows the first command line, or a fixed placeholder command when it is empty.
			String command = Draft.text(auto.lines[0]);
			center(graphics, Gfx.Face.BOLD, command.isEmpty() ? "/spawn" : command, cx, cy, -1, 12);
			note(graphics, "Отправляется после входа на сервер", x, y, width, height);
		} else if (module instanceof Extras.FakePlayer) {
			VisualModulePreviews.player(graphics, "fake", cx, floor, scale, Model3D.steve(), -1, 0, false);
			note(graphics, "Двойника видите только вы", x, y, width, height);
		} else if (module instanceof Extras.FtRegions regions) {
			Gfx.box(graphics, cx - 60, cy - 60, 120, 120, 4, 0, 0xFF000000 | Draft.color(regions.color));
			item(graphics, class_1802.field_8733, cx - 14, cy - 14, 28);
			if (Draft.bool(regions.labels))
				center(graphics, Gfx.Face.BOLD, (int) Draft.slider(regions.sides[0]) + " x " + (int) Draft.slider(regions.sides[0]) + " x " + (int) Draft.slider(regions.sides[0]), cx, cy - 36, -1, 12);
		} else if (module instanceof com.velratro.module.ArrowNametag nametag) {
			// The item crosses the card every 2 seconds along a sine arc 60 units high. Its label
			// is coloured by the setting and scaled by the size percent.
			float loop = (float) (time % 2) / 2;
			float ax = x + 30 + loop * (width - 90), ay = cy + 30 - (float) Math.sin(loop * Math.PI) * 60;
			item(graphics, class_1802.field_8107, ax, ay, 30);
			center(graphics, Gfx.Face.BOLD, "Steve", ax + 15, ay - 8, 0xFF000000 | Draft.color(nametag.color), 12 * (float) Draft.slider(nametag.size) / 100);
		} else if (module instanceof com.velratro.module.TabCustomizer tab) {
			panel(graphics, cx - 100, cy - 52, 200, 104);
			String[] names = {"Steve", "Друг", "Из группы", "Игрок"};
			// Only the first three rows have settings. Each is coloured when its toggle is on, and
			// the fourth row is always white. With ping on, fixed ping values rise 17 per row.
			boolean[] shown = {Draft.bool(tab.self), Draft.bool(tab.friends), Draft.bool(tab.group)};
			int[] colors = {Draft.color(tab.selfColor), Draft.color(tab.friendColor), Draft.color(tab.groupColor)};
			for (int i = 0; i < 4; i++) {
				float sy = cy - 34 + i * 23;
				Gfx.text(graphics, Gfx.Face.BOLD, names[i], cx - 86, sy, 0xFF000000 | (i < 3 && shown[i] ? colors[i] : 0xFFFFFF), 12);
				if (Draft.bool(tab.ping)) Gfx.text(graphics, Gfx.Face.MEDIUM, (24 + i * 17) + " мс", cx + 48, sy, 0xFFA0A0A0, 11);
			}
		} else if (module instanceof GameHelpers.AutoRespawn respawn) {
			double delay = Draft.slider(respawn.delay);
			// Each loop shows the death screen with a countdown to one decimal for the configured
			// delay, then the standing player for 1.5 seconds.
			double shown = time % (delay + 1.5);
			if (shown < delay) {
				Gfx.rrect(graphics, x, y, width, height, 10, 0x90600000);
				center(graphics, Gfx.Face.BOLD, "Вы погибли", cx, cy - 16, -1, 22);
				center(graphics, Gfx.Face.MEDIUM, String.format(java.util.Locale.ROOT, "Возрождение через %.1f с", delay - shown), cx, cy + 18, 0xFFE0E0E0, 12);
			} else VisualModulePreviews.player(graphics, "respawn", cx, floor, scale, Model3D.steve(), -0x1000000, 0, false);
		} else if (module instanceof GameHelpers.AutoReconnect reconnect) {
			// Same loop shape as respawn: a rounded-up countdown during the delay, then a
			// connecting label with dots and an orbit spinner for 1.5 seconds.
			double delay = Draft.slider(reconnect.delay), shown = time % (delay + 1.5);
			Gfx.rrect(graphics, x, y, width, height, 10, 0xD0000000);
			center(graphics, Gfx.Face.BOLD, shown < delay ? "Соединение потеряно" : "Подключение", cx, cy - 24, -1, 18);
			center(graphics, Gfx.Face.MEDIUM, shown < delay
					? "Повтор через " + (int) Math.ceil(delay - shown) + " с" : com.velratro.gui.Spinner.dots(), cx, cy + 12, 0xFFB8BEC8, 13);
			if (shown >= delay) com.velratro.gui.Spinner.orbit(graphics, cx, cy + 50, 16, -1, 1);
		} else if (module instanceof GameHelpers.SafeCommands || module instanceof GameHelpers.ChatTime
				|| module instanceof RuCommands || module instanceof GameHelpers.Streamer) {
			// Three chat frames, each shown for 1.5 seconds. The frame table is picked by module
			// type, and the last table serves the remaining type in this group.
			int step = (int) (time / 1.5) % 3;
			String[][] chat = module instanceof GameHelpers.SafeCommands
					? new String[][]{{"> /kill"}, {"> /kill", "Повторите команду, чтобы отправить"}, {"> /kill", "Команда отправлена"}}
					: module instanceof GameHelpers.ChatTime time2
					? new String[][]{{stamp(time2) + "<Steve> привет"}, {stamp(time2) + "<Steve> привет", stamp(time2) + "<Alex> го на арену"}, {stamp(time2) + "<Alex> го на арену", stamp(time2) + "<Steve> иду"}}
					: module instanceof RuCommands
					? new String[][]{{"> /клан инфо"}, {"> /клан инфо", "Отправлено: /clan info"}, {"> /ah поиск", "Отправлено: /ah search"}}
					: new String[][]{{"Список игроков:", class_310.method_1551().method_1548().method_1676()}, {"Список игроков:", "Игрок"}, {"Над головой: Игрок", "В Watermark ника нет"}};
			for (int i = 0; i < chat[step].length; i++) {
				float py = y + height - 100 + i * 26;
				Gfx.fillRect(graphics, x + 10, py - 12, width - 20, 24, 0xA0000000);
				// Each line is cut to one wrapped line. The first line is white and the lines
				// after it are green, which marks them as responses.
				Gfx.text(graphics, Gfx.Face.MEDIUM, Gfx.wrap(Gfx.Face.MEDIUM, chat[step][i], 12, width - 36, 1).get(0), x + 18, py, i == 0 ? -1 : 0xFF9BE0A8, 12);
			}
		} else if (module instanceof com.velratro.module.DiscordRpc) {
			panel(graphics, x + 24, cy - 48, width - 48, 96);
			Gfx.image(graphics, "logo", x + 40, cy - 24, 48, -1);
			Gfx.text(graphics, Gfx.Face.BOLD, "velratro", x + 102, cy - 18, -1, 14);
			Gfx.text(graphics, Gfx.Face.MEDIUM, (int) (time / 2) % 2 == 0 ? "Одиночная игра" : "Играет на сервере", x + 102, cy + 4, 0xFFB8BEC8, 12);
			// The elapsed timer comes from wall-clock seconds modulo 3600, shown as
			// minutes:seconds, so it wraps every hour.
			long seconds = (clock / 1000) % 3600;
			Gfx.text(graphics, Gfx.Face.MEDIUM, String.format("%02d:%02d в игре", seconds / 60, seconds % 60), x + 102, cy + 24, 0xFF9BE0A8, 11);
		} else if (module instanceof com.velratro.module.Activity || module instanceof com.velratro.module.EventMarks) {
			VisualModulePreviews.player(graphics, "mark", x + width * 0.3f, floor, scale * 0.8f,
					Model3D.steve(), -0x1000000, 0, false);
			// The flag sways by ±6 at sin(3t). Its two triangles are built from nine 1.5-tall
			// strips each, and the pole is drawn at half alpha.
			float sway = (float) Math.sin(time * 3) * 6, markX = x + width * 0.72f;
			int color = module instanceof com.velratro.module.Activity ? 0xFF6D8DFF : 0xFFFF8A3D;
			for (int i = 0; i < 9; i++) Gfx.fillRect(graphics, markX - 9 + i, cy - 50 + sway + i, 18 - i * 2, 1.5f, color);
			for (int i = 0; i < 9; i++) Gfx.fillRect(graphics, markX - i, cy - 59 + sway + i, i * 2, 1.5f, color);
			Gfx.fillRect(graphics, markX - 1, cy - 40 + sway, 2, 70 - sway, Gfx.a(color, 0.5f));
			center(graphics, Gfx.Face.BOLD, module instanceof com.velratro.module.Activity ? "Друг" : "Вулкан", markX, cy - 84, -1, 13);
			center(graphics, Gfx.Face.MEDIUM, "48 м", markX, cy - 68, 0xFFB8BEC8, 11);
		} else if (module instanceof com.velratro.module.CustomHud hud) {
			if (Draft.bool(hud.scoreboard)) {
				// The scoreboard scale is capped at 1.4, and the board width, row spacing and text
				// size all grow with it.
				float baseScale = (float) Math.min(1.4, Draft.slider(hud.scoreScale));
				float board = 96 * baseScale;
				panel(graphics, x + width - 10 - board, y + 70, board, 74 * baseScale);
				String[] rows = {"Сервер", "Монеты: 120", "Онлайн: 58", "velratro"};
				for (int i = 0; i < rows.length; i++)
					Gfx.text(graphics, i == 0 ? Gfx.Face.BOLD : Gfx.Face.MEDIUM, rows[i],
							x + width - 2 - 96 * baseScale, y + 82 + i * 16 * baseScale, -1, 10 * baseScale);
			}
			if (Draft.bool(hud.health))
				for (int i = 0; i < 10; i++) heart(graphics, cx - 100 + i * 13, y + height - 64, 0xFFFF3B3B);
			if (Draft.bool(hud.food))
				for (int i = 0; i < 10; i++)
					Gfx.rrect(graphics, cx + 24 + i * 10, y + height - 63, 8, 8, 4, 0xFFC98A3D);
			if (Draft.bool(hud.hotbar))
				for (int i = 0; i < 7; i++) slot(graphics, cx - 108 + i * 31, y + height - 44, 29, i == 0);
			if (Draft.bool(hud.bossBar)) {
				Gfx.rrect(graphics, cx - 80, y + 40, 160, 7, 3.5f, 0x90000000);
				// The boss bar is shown at a fixed fill of 110 out of 160.
				Gfx.rrect(graphics, cx - 80, y + 40, 110, 7, 3.5f, 0xFFB060E0);
			}
		} else if (module instanceof com.velratro.module.Particles particles) {
			// amount is the second Slider found in the module's settings, taken as a fraction of
			// 100. It defaults to 1 when the module has fewer than two sliders.
			float amount = (float) particles.settings.stream().filter(setting -> setting instanceof Setting.Slider)
					.map(setting -> (float) Draft.slider((Setting.Slider) setting) / 100).skip(1).findFirst().orElse(1f);
			VisualModulePreviews.player(graphics, "pt", cx, floor, scale, Model3D.steve(), -0x1000000, 0, false);
			for (int i = 0; i < 24; i++) {
				// Each of the 24 particles has a one-second life, offset by 0.13 per particle. It
				// flies out along an ellipse 90 wide and 60 tall, shrinking and fading as life
				// goes from 0 to 1, and is never smaller than 1.
				double life = (time * 0.8 + i * 0.13) % 1, angle = i * 2.4;
				float size = Math.max(1, 6 * amount * (float) (1 - life));
				Gfx.fillRect(graphics, cx + (float) (Math.cos(angle) * life * 90), cy + (float) (Math.sin(angle) * life * 60),
						size, size, Gfx.a(-1, (float) (1 - life)));
			}
		} else if (module instanceof com.velratro.module.Optimization) {
			panel(graphics, x + 24, cy - 70, width - 48, 130);
			for (int i = 0; i < 2; i++) {
				// The first bar is fixed at 45%, and the second wobbles around 82% by ±4%.
				float value = i == 0 ? 0.45f : 0.82f + (float) Math.sin(time * 2) * 0.04f;
				Gfx.text(graphics, Gfx.Face.BOLD, i == 0 ? "Без оптимизации" : "С оптимизацией", x + 40, cy - 48 + i * 56, -1, 12);
				Gfx.rrect(graphics, x + 40, cy - 34 + i * 56, width - 80, 10, 5, 0x50FFFFFF);
				Gfx.rrect(graphics, x + 40, cy - 34 + i * 56, (width - 80) * value, 10, 5, i == 0 ? 0xFFFF8A4B : 0xFF45E07A);
			}
			note(graphics, "Схема: настоящий прирост зависит от компьютера", x, y, width, height);
		} else if (module instanceof com.velratro.module.KeyBinds) {
			String[] keys = {"W", "A", "S", "D", "E", "T"};
			// The highlight moves to the next of six keys twice a second, in a 3-by-2 grid.
			int active = (int) (time * 2) % keys.length;
			for (int i = 0; i < keys.length; i++) {
				float kx = cx - 96 + (i % 3) * 66, ky = cy - 56 + (i / 3) * 60;
				Gfx.box(graphics, kx, ky, 56, 50, 10, i == active ? -1 : 0xD0101319, 0x70FFFFFF);
				center(graphics, Gfx.Face.BOLD, keys[i], kx + 28, ky + 25, i == active ? 0xFF101319 : -1, 17);
			}
		} else if (module.id.equals("browseroverlay")) {
			panel(graphics, x + 18, y + 40, width - 36, height - 90);
			Gfx.rrect(graphics, x + 30, y + 52, width - 60, 22, 11, 0x50FFFFFF);
			Gfx.text(graphics, Gfx.Face.MEDIUM, "https://www.google.com", x + 42, y + 63, -1, 11);
			// Five placeholder lines alternate between 90% and 60% of the content width.
			for (int i = 0; i < 5; i++) Gfx.rrect(graphics, x + 30, y + 90 + i * 24, (width - 60) * (i % 2 == 0 ? .9f : .6f), 10, 5, 0x40FFFFFF);
			note(graphics, "Браузер поверх игры", x, y, width, height);
		}

		// graphics.method_44380() is called once after the branch, before the final border.
		graphics.method_44380();
		// The border is drawn again with a transparent fill, so it frames the card above anything
		// a branch drew near the edge.
		Gfx.box(graphics, x, y, width, height, 10, 0, theme.border);
	}

	/**
	 * Builds a bracketed local time prefix with seconds only when that setting is on, plus a
	 * trailing space so the message follows directly. LocalTime.now() reads the system default
	 * time zone.
	 */
	private static String stamp(com.velratro.module.GameHelpers.ChatTime module) {
		return "[" + LocalTime.now().format(DateTimeFormatter.ofPattern(Draft.bool(module.seconds) ? "HH:mm:ss" : "HH:mm")) + "] ";
	}

	/**
	 * The private constructor stops instantiation; every member is static.
	 */
	private MorePreviews() {
	}
}
