package com.telrario.common.ui.hud;

import com.telrario.common.ui.Draw;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Glyphs;
import com.telrario.common.ui.GuiSprites;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.Text;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * A content box built from typed pieces, optionally drawn inside a frame. The
 * framed box is the content box plus the frame's insets, so both are computed
 * from the same inner width:
 *
 * frameWidth(font) == left() + width(font) + PAD   // outer
 *
 * The left inset is the only asymmetry: an accented card leaves room for the
 * accent strip.
 *
 * Built by chaining pieces; drawn relative to its own origin so it can be
 * re-anchored freely:
 * Card.of()
 * .title("VELOCITOR")
 * .row("Split", "1:8", color)
 * .separator()
 * .bar(flow, splitColor)
 * .drawFramed(ctx, font, x, y)
 */
public final class Card {
	/** Uniform inner padding on every side of a framed card. */
	public static final int PAD = 5;
	/** Height of a plain label/value row, titles included. */
	public static final int ROW = 12;
	/** One in-card text line (values, timers, chips). */
	public static final int LINE = 11;
	/** A keycap's height; it centres inside the row it sits in. */
	public static final int CAP_H = 15;
	/** Height of a keyed row: a keycap plus a pixel above and below. */
	public static final int KEY_ROW = 17;
	/** Icon box edge; an Icon drawn at (x,y) paints this square. */
	public static final int ICON = 16;
	/** Row height when a row leads with an icon: the icon plus a pixel of clearance. */
	public static final int ICON_ROW = 17;
	/** Left inset of an accented card: the padding plus room for the accent strip. */
	private static final int ACCENT_INSET = PAD + 2;
	/** Gap between a row's label and its right-hand block. */
	private static final int GAP = PAD + 7;

	/** Private-Use marker that starts a checked span; it is drawn as the check glyph. */
	public static final String CHECK = "\ue000";
	/** A bitmap check plus the gap before its label: the indent a checked row's text carries. */
	private static final int CHECK_W = 11;

	/** A colour-run of text. */
	public record Span(String text, int color) {
		/** A checked line: the check glyph, then text. */
		public static Span check(String text, int color) { return new Span(Card.CHECK + text, color); }
	}

	/** Width of a span; a leading check marker counts as the check glyph's width. */
	private static int textWidth(Font f, String t) {
		if (t == null) return 0;
		return t.startsWith(Card.CHECK) ? Card.CHECK_W + f.width(t.substring(1)) : f.width(t);
	}

	/** Paint a span at (x,y): the check glyph if marked, then the text, shadowed. */
	private static void paintText(Gfx ctx, Font f, String t, int x, int y, int color) {
		if (t.startsWith(Card.CHECK)) {
			Glyphs.drawShadowed(ctx, Glyphs.CHECK, x, y - 1, color);
			ctx.text(f, t.substring(1), x + Card.CHECK_W, y, color, true);
		} else {
			ctx.text(f, t, x, y, color, true);
		}
	}

	/** One keyed tally: a colour chip and its text. */
	public record Count(int color, String text) {}

	/** A discrete affordance: a verb and the keycaps that fire it. */
	public record Hint(String action, String... caps) {}

	/** One slot of a grid: what it holds, whether it is used up, whether it stands proud. */
	public record Slot(ItemStack stack, boolean crossed, boolean flagged) {}

	/**
	 * A row's leading mark: a UI sprite (an Icons entry) or an item. Exactly one
	 * is set; draw blits the sprite or renders the item.
	 */
	public record Icon(Identifier sprite, ItemStack item) {
		/**
		 * Absent input yields a null Icon rather than an empty one, so rows and lines treat it as
		 * having no icon.
		 */
		public static Icon sprite(Identifier sprite) { return sprite == null ? null : new Icon(sprite, null); }
		/**
		 * An empty stack counts as no item.
		 */
		public static Icon item(ItemStack item) { return item == null || item.isEmpty() ? null : new Icon(null, item); }

		void draw(Gfx ctx, int x, int y) {
			if (sprite != null) GuiSprites.blit(ctx, sprite, x, y, ICON, ICON);
			else ctx.item(item, x, y);
		}
	}

	/**
	 * One segment of an inline strip: an icon, an icon with a caption, a bare
	 * caption, or a tally chip (an icon-less, dotted Bit). Two adjacent sprite
	 * icons, the first without a caption, sit closer together than other bits.
	 */
	public record Bit(Icon icon, String text, int color, boolean dot) {
		public static Bit icon(Icon icon, String text, int color) { return new Bit(icon, text, color, false); }
		public static Bit icon(Icon icon) { return new Bit(icon, null, 0, false); }
		public static Bit count(Count c) { return new Bit(null, c.text(), c.color(), true); }
	}

	/**
	 * Escape hatch for content no primitive expresses. paint receives the box it
	 * was given, and takes the backend-neutral {@link Gfx}.
	 */
	@FunctionalInterface
	public interface Painter {
		void paint(Gfx ctx, Font f, int x, int y, int w);

		/** Migration shim for painters written against GuiGraphicsExtractor. */
		@Deprecated
		default void paint(net.minecraft.client.gui.GuiGraphicsExtractor ctx, Font font, int x, int y, int w) {
			// Wraps the extractor and forwards to the Gfx form.
			paint(com.telrario.common.ui.ExtractorGfx.of(ctx), font, x, y, w);
		}
	}

	/**
	 * One typed, measurable item. Width is a property of the content --
	 * independent of the box it is later drawn into -- which is exactly what
	 * lets measure and draw agree.
	 */
	private interface Piece {
		/**
		 * Contract for every piece. Width must not depend on the box. Height may depend on w. Draw
		 * must fill exactly height(f, w), because the card advances by that amount.
		 */
		int width(Font f);
		int height(Font f, int w);
		void draw(Gfx ctx, Font f, int x, int y, int w);
	}

	private final List<Piece> pieces = new ArrayList<>();
	/** A floor for the reported width; a joined card keeps the larger floor. */
	private int minWidth;
	/** Left accent stripe colour, and whether to draw one. */
	private int accent;
	private boolean hasAccent;
	private boolean shadow;

	private static final int DOT = 5;
	private static final int CHIP_GAP = 9;

	private Card() {}

	public static Card of() { return new Card(); }

	public Card minWidth(int w) { this.minWidth = w; return this; }

	/** Paint a vertical coloured stripe along the left edge; content insets around it. */
	public Card accent(int color) { this.accent = color; this.hasAccent = true; return this; }

	/** Draw a drop shadow under the frame. */
	public Card shadow() { this.shadow = true; return this; }

	/**
	 * Looks only at pieces; a width floor alone still counts as empty.
	 */
	public boolean isEmpty() { return pieces.isEmpty(); }

	// --- chainable row primitives ---

	/** Title row: bright label left, optional right-aligned spans. */
	public Card title(String text, Span... right) {
		// List.of rejects null, so a null span array or a null span throws.
		return add(new Row(null, text, 0xFFFFFFFF, List.of(right), null, null, null, false));
	}

	/** A title whose key sits on the row's right. */
	public Card titleKey(String text, String key) {
		return add(new Row(null, text, 0xFFFFFFFF, List.of(), key, null, null, false));
	}

	/** Label on the left, value on the right -- both single-coloured. */
	public Card row(String label, String value, int valueColor) { return row(null, label, value, valueColor, null); }

	/**
	 * A row with an optional leading icon and an optional right-edge key. The key
	 * column reserves its width on every keyed-or-valued row, so values share a
	 * plumb line however wide any one row's key is. A row with neither key nor
	 * value reserves no key column.
	 */
	public Card row(Icon icon, String label, String value, int valueColor, String key) {
		return add(new Row(icon, label, 0xFFA0A0A0, value == null ? List.of() : List.of(new Span(value, valueColor)), key, null, null, false));
	}

	/** As {@link #row(Icon, String, String, int, String)}, with the label in its own colour. */
	public Card row(Icon icon, String label, int labelColor, String value, int valueColor, String key) {
		return add(new Row(icon, label, labelColor, value == null ? List.of() : List.of(new Span(value, valueColor)), key, null, null, false));
	}
	/**
	 * A row naming a picker's current value; the key rides the label. picked
	 * lights the row's band and frames the value in chevrons.
	 */
	public Card pick(String label, String value, int valueColor, boolean picked, String key) {
		// Passing a Boolean, even false, marks the row as a picker, which reserves chevron room.
		return add(new Row(null, label, 0xFFA0A0A0, List.of(new Span(value, valueColor)), null, key, picked, false));
	}

	/** An action row: the label names what the key does. */
	public Card action(String label, String key, boolean picked, String labelKey) {
		// The value span carries the key and is drawn as a keycap at the value column. labelKey
		// rides the label instead.
		return add(new Row(null, label, 0xFFA0A0A0, List.of(new Span(key, 0xFFFFFFFF)), null, labelKey, picked, true));
	}

	/** An icon-led line of one or more spans. */
	public Card line(Icon icon, Span... spans) { return add(new Line(icon, List.of(spans))); }

	/** A single line of text in one colour: e.g. "idle", a status. */
	public Card line(String text, int color) { return line(null, new Span(text, color)); }

	/** A full-width bright line, for a heading that lives inside a composed card. */
	public Card heading(String text) { return add(new Row(null, text, 0xFFFFFFFF, List.of(), null, null, null, false)); }

	/** A fill bar in a colour, full width, fixed height. */
	public Card bar(double fraction, int color) { return add(new Bar(fraction, color)); }

	/** Keyed counts: chips across, wrapping into more lines when space runs out. */
	public Card counts(List<Count> counts) { return counts.isEmpty() ? this : add(new Counts(counts)); }

	/** Icon-and-text segments across, on one line. */
	public Card inline(List<Bit> bits) { return bits.isEmpty() ? this : add(new Inline(bits)); }

	/** A grid of squares: item icon, amount overlay, a cross mark for used-up slots. */
	public Card slots(List<Slot> slots, int columns) { return slots.isEmpty() ? this : add(new Slots(slots, Math.max(1, columns))); }

	/** One warning line: the status sign, then the text trimmed to the card. */
	public Card warning(String text) { return add(new Warning(text)); }

	/** Discrete affordances across: keycaps, then verb, on one line. */
	public Card hints(Hint... hints) { return add(new Hints(List.of(hints))); }

	/** A key row: a keycap, then its action. */
	public Card keyRow(String cap, String action) { return add(new KeyRow(cap, null, action)); }

	/** A key row whose cap is a sprite drawn at the given size. */
	public Card keyRow(Identifier sprite, int spriteW, int spriteH, String action) {
		return add(new KeyRow(null, new int[] { spriteW, spriteH }, action, sprite));
	}

	/** A themed hairline divider. */
	public Card separator() { return add(new Separator()); }

	/** Cards side by side, top-aligned -- no frames of their own. */
	public Card columns(int gap, Card... cards) { return add(new Columns(gap, List.of(cards))); }

	/**
	 * Paste another card's pieces inline. An accented card joins as a
	 * <em>section</em> instead, keeping its accent as a left divider.
	 */
	public Card join(Card inner) {
		// Non-accented pieces are copied by reference, not rebuilt. Row, Bar and KeyRow are inner
		// classes, so after a join they still size their key column, cap column and trailing-bar
		// gap against the card that built them, not this one. The inner card's accent and shadow
		// do not carry over; only its width floor does.
		if (inner.hasAccent) return section(inner.accent, inner);
		pieces.addAll(inner.pieces);
		minWidth = Math.max(minWidth, inner.minWidth);
		return this;
	}

	/** A section: an accented left divider, then a card's pieces. */
	public Card section(int accentColor, Card inner) { return add(new Section(accentColor, inner)); }

	/** Vertical gap. */
	public Card space(int px) { return add(new Space(px)); }

	/** Escape-hatch piece: your own layout & drawing for this row's box. */
	public Card custom(int w, int h, Painter painter) { return add(new Custom(w, h, painter)); }

	private Card add(Piece p) { pieces.add(p); return this; }

	// --- measure and draw ---

	public int width(Font f) {
		int w = minWidth;
		// Pieces that report 0 (bars, separators, spaces) never widen the card.
		for (Piece p : pieces) w = Math.max(w, p.width(f));
		return w;
	}

	public int height(Font f, int w) {
		int h = 0;
		// Measured at the same w that draw receives, so width-dependent pieces such as Counts wrap
		// identically in both.
		for (Piece p : pieces) h += p.height(f, w);
		return h;
	}

	/** Draw self-relative at (x,y): inner w wide, no frame. */
	public void draw(Gfx ctx, Font f, int x, int y, int w) {
		int cy = y;
		// Advances by the same height(f, w) the card measured, so stacked pieces neither overlap
		// nor leave gaps.
		for (Piece p : pieces) { p.draw(ctx, f, x, cy, w); cy += p.height(f, w); }
	}

	// --- frame (opt-in) ---

	// The one place an accented card's frame inset lives. Both frame reports
	// and the paint read it, so a card's box is its content box plus its own
	// insets -- by construction, not by two formulas that happen to agree.
	private int left() { return hasAccent ? ACCENT_INSET : PAD; }

	public int frameWidth(Font f) { return left() + width(f) + PAD; }
	/**
	 * Measured at width(f), the same inner width drawFramed uses, so the reported box and the
	 * painted box match. Example: accented, 60 wide content gives 7 + 60 + 5 = 72.
	 */
	public int frameHeight(Font f) { return PAD + height(f, width(f)) + PAD; }

	/** Draw framed at (x,y), hugging the content width. */
	public void drawFramed(Gfx ctx, Font f, int x, int y) {
		paintFramed(ctx, f, x, y, width(f));
	}

	private void paintFramed(Gfx ctx, Font f, int x, int y, int cw) {
		int w = left() + cw + PAD, h = PAD + height(f, cw) + PAD;
		// The shadow goes first so the frame paints over it. The accent then goes over the frame,
		// before the content.
		if (shadow) HudStyle.shadow(ctx, x, y, w, h);
		Draw.hudFrame(ctx, x, y, w, h);
		if (hasAccent) Draw.accentBar(ctx, x, y, h, accent);
		draw(ctx, f, x + left(), y + PAD, cw);
	}

	/**
	 * Place this card in a HUD slot and draw it framed. Outside the editor, a
	 * panel that joins a group hands the card to that group instead.
	 */
	public boolean place(HudPanel panel, Gfx ctx, Font f) {
		// While editing, grouping is bypassed so each panel draws on its own.
		HudGroup group = com.telrario.common.ui.hud.HudPanels.editing ? null
			: com.telrario.common.ui.hud.HudPanels.groupOf(panel.id());
		if (group != null && group.joins(panel)) return group.submit(panel, this, ctx, f);
		return placeAs(panel, ctx, f);
	}

	/** Draw this card framed as this panel, at the panel's steady width. */
	boolean placeAs(HudPanel panel, Gfx ctx, Font f) {
		// Frame size and content both use this one steady width, not the raw measured width, so
		// they cannot disagree.
		int cw = panel.steadyWidth(width(f));
		HudPanel.Frame frame = panel.place(ctx, left() + cw + PAD, PAD + height(f, cw) + PAD);
		// A null frame means the panel was not placed. Nothing is drawn and the caller is told so.
		if (frame == null) return false;
		// The frame is closed even if painting throws. Painting starts at 0,0 inside the frame's
		// scope.
		try (frame) {
			paintFramed(ctx, f, 0, 0, cw);
		}
		return true;
	}

	/**
	 * Place this card in a HUD slot and draw it bare, at the slot's own steady
	 * width -- for a group's absorbed members, whose content is relocated while the
	 * group supplies the chrome.
	 */
	public boolean placeBare(HudPanel panel, Gfx ctx, Font f) {
		int w = panel.steadyWidth(width(f));
		HudPanel.Frame frame = panel.place(ctx, w, height(f, w));
		if (frame == null) return false;
		try (frame) {
			if (shadow) HudStyle.shadow(ctx, 0, 0, w, height(f, w));
			draw(ctx, f, 0, 0, w);
		}
		return true;
	}

	/**
	 * The toast -- a floating translucent plate centred on x. Raw geometry, not a
	 * panel; the owner/priority form draws only if it wins the note claim.
	 */
	public static void note(Gfx ctx, Font font, int cx, int y, String text, int color, String owner, int priority) {
		// Draws only when the claim for owner and priority succeeds; otherwise nothing is shown.
		if (com.telrario.common.ui.hud.HudPanels.NOTES.claim(owner, priority, System.nanoTime())) note(ctx, font, cx, y, text, color);
	}

	public static void note(Gfx ctx, Font font, int cx, int y, String text, int color) {
		// Four px of plate on each side. Example: text 41 wide gives w = 49. With integer halves
		// the plate spans cx - 24 to cx + 24 and the text starts at cx - 20.
		int w = font.width(text) + 8;
		ctx.fill(cx - w / 2, y - 2, cx + w / 2, y + 10, 0xAA000000);
		ctx.text(font, text, cx - font.width(text) / 2, y, color, true);
	}

	/**
	 * The keycap: Draw.keycap is the single definition; these delegate so Card
	 * callers keep their spelling. Returns the cap's width.
	 */
	public static int keycap(Gfx ctx, Font font, int x, int y, String text) {
		return Draw.keycap(ctx, font, text, x, y, CAP_H);
	}

	public static int keycapWidth(Font font, String text) { return Draw.keycapWidth(font, text, CAP_H); }

	// --- primitives ---

	/** Total width of a run of spans. */
	private static int measureSpans(Font f, List<Span> spans) {
		int w = 0;
		for (Span s : spans) w += textWidth(f, s.text());
		return w;
	}

	/** Draw spans left-to-right from (x,y); returns the x cursor. */
	private static int renderSpans(Gfx ctx, Font f, List<Span> spans, int x, int y) {
		for (Span s : spans) { paintText(ctx, f, s.text(), x, y, s.color()); x += textWidth(f, s.text()); }
		return x;
	}

	// --- concrete pieces ---

	private final class Row implements Piece {
		final Icon icon; final String label; final String key; final String labelKey; final int labelColor; final List<Span> value;
		final Boolean picked; final boolean action;
		Row(Icon icon, String label, int labelColor, List<Span> value, String key, String labelKey, Boolean picked, boolean action) {
			this.icon = icon; this.label = label; this.labelColor = labelColor; this.value = value; this.key = key; this.labelKey = labelKey; this.picked = picked; this.action = action;
		}

		/**
		 * Icon column: 16 px icon plus 4 px, so 20.
		 */
		int iconW() { return icon != null ? ICON + PAD - 1 : 0; }
		int labelKeyW(Font f) { return labelKey != null ? (PAD - 1) + keycapWidth(f, labelKey) : 0; }
		int valueW(Font f) {
			if (value.isEmpty()) return 0;
			if (action) return keycapWidth(f, value.getFirst().text());
			// Any picker row reserves 16 px of chevron room whether or not it is picked. Because
			// of this, the row's width does not change as the selection moves. Titles and plain
			// rows pass null and reserve none.
			return measureSpans(f, value) + (picked != null ? 16 : 0);
		}

		@Override public int width(Font f) {
			int w = iconW() + f.width(label) + labelKeyW(f);
			// Only a row with a key or a value reserves the shared key column.
			int right = reservesKeys() ? valueW(f) + keyColumn(f) : 0;
			return w + (right > 0 ? GAP + right : 0);
		}

		private boolean reservesKeys() { return key != null || !value.isEmpty(); }

		@Override public int height(Font f, int w) {
			// A keyed row pins the keycap band and an icon-led row clears the icon
			// box; anything else is a plain row.
			boolean keys = key != null || labelKey != null || action;
			if (icon == null && !keys) return ROW;
			// ICON_ROW and KEY_ROW are both 17, so any icon or key gives 17 and everything else
			// gives 12.
			return Math.max(ICON_ROW, keys ? KEY_ROW : 0);
		}

		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {
			int h = height(f, w);
			// Centres an 8 px text line. Example: a 17 tall row puts text at y + 4; a 12 tall row
			// puts it at y + 2.
			int py = y + (h - 8) / 2;
			int capY = y + (h - CAP_H) / 2;
			boolean lit = Boolean.TRUE.equals(picked);
			// The selection band, a breath wider than the row either side.
			if (lit) ctx.fill(x - PAD + 2, py - 2, x + w + PAD - 2, py + LINE - 1, 0x804A7DBF);
			if (icon != null) icon.draw(ctx, x, y);
			int right = x + w;
			int keyCol = reservesKeys() ? keyColumn(f) : 0;
			if (key != null) keycap(ctx, f, right - keycapWidth(f, key), capY, key);
			// Values and their pick chevrons anchor to the row's right edge
			// inset by the key column -- the column every other row's values
			// and keys also end at, so the grid holds across a group.
			int valueRight = right - keyCol;
			int valueX = valueRight;
			if (!value.isEmpty()) {
				if (action) {
					valueX = valueRight - keycapWidth(f, value.getFirst().text());
					keycap(ctx, f, valueX, capY, value.getFirst().text());
				} else {
					// Seven px to the right of the value hold the closing chevron, which is drawn
					// at valueRight - 7.
					int arrows = picked != null ? 7 : 0;
					valueX = valueRight - arrows - measureSpans(f, value);
					if (lit) {
						Glyphs.drawShadowed(ctx, Glyphs.CHEVRON_LEFT, valueX - 10, py - 1, 0xFFFFF6C8);
						Glyphs.drawShadowed(ctx, Glyphs.CHEVRON_CLOSED, valueRight - 7, py - 1, 0xFFFFF6C8);
					}
					renderSpans(ctx, f, value, valueX, py);
				}
			}
			// Truncate the label into the space left of the value; the trim
			// ellipsizes it rather than letting it bleed under the key.
			int labelX = x + iconW();
			// A row with neither key nor value, and not lit, needs no gap.
			int gap = !reservesKeys() && !lit ? 0 : (lit ? GAP : PAD + 1);
			int room = valueX - gap - labelX - labelKeyW(f);
			// At least 10 px is offered even when the value leaves less room, so a squeezed label
			// can run under the value.
			String shown = Text.trim(f, label, Math.max(10, room));
			ctx.text(f, shown, labelX, py, lit ? 0xFFFFFFFF : labelColor, true);
			// A label key rides the label it names.
			if (labelKey != null) keycap(ctx, f, labelX + f.width(shown) + PAD - 1, capY, labelKey);
		}
	}

	/** An icon-led line of spans; the text is centred vertically against the icon. */
	private record Line(Icon icon, List<Span> spans) implements Piece {
		@Override public int width(Font f) { return (icon != null ? ICON + PAD - 1 : 0) + measureSpans(f, spans); }
		@Override public int height(Font f, int w) { return icon != null ? ICON + 2 : ROW - 1; }
		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {
			int h = height(f, w);
			int px = x;
			if (icon != null) { icon.draw(ctx, x, y + (h - ICON) / 2); px += ICON + PAD - 1; }
			renderSpans(ctx, f, spans, px, y + (h - 9) / 2);
		}
	}

	private final class Bar implements Piece {
		final double fraction; final int color;
		static final int H = 3; // bar thickness
		static final int BELOW = 4;
		Bar(double fraction, int color) { this.fraction = fraction; this.color = color; }
		@Override public int width(Font f) { return 0; } // fills whatever width it's given
		/**
		 * Height is decided live, by identity against the owning card's list. A bar that ends its
		 * card is 3 tall; the same bar becomes 7 once anything is added after it.
		 */
		@Override public int height(Font f, int w) { return H + (pieces.getLast() == this ? 0 : BELOW); } // trailing bar: no gap below
		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {
			Draw.bar(ctx, x, y, w, H, fraction, color);
		}
	}

	private static int measureChip(Font f, Count c) {
		// A check chip brings its own glyph. Other chips get a 3 px dot plus a 2 px gap, which is
		// the 5 px DOT offset.
		return c.text().startsWith(CHECK) ? textWidth(f, c.text()) : 5 + textWidth(f, c.text());
	}

	private static void drawChip(Gfx ctx, Font f, Count c, int x, int y) {
		if (c.text().startsWith(CHECK)) { paintText(ctx, f, c.text(), x, y, c.color()); return; }
		ctx.fill(x, y + 2, x + 3, y + 5, c.color());
		ctx.text(f, c.text(), x + DOT, y, c.color(), true);
	}

	/**
	 * Chips wrap inside their box instead of overrunning it: the card reports
	 * the widest single chip, and the rest of the chips cascade into more lines
	 * at whatever width the piece is given.
	 */
	private record Counts(List<Count> counts) implements Piece {
		List<List<Count>> lines(Font f, int w) {
			List<List<Count>> lines = new ArrayList<>();
			List<Count> cur = new ArrayList<>();
			int curW = 0;
			for (Count c : counts) {
				// Greedy wrap. The gap is charged only between chips on the same line. Example: w
				// = 50, chips 20 wide: 20, then 9 + 20 = 29 makes 49 and fits; the third chip
				// would make 78, so it starts a new line.
				int add = (cur.isEmpty() ? 0 : CHIP_GAP) + measureChip(f, c);
				// The first chip of a line is always placed, even if it is wider than w. A line is
				// therefore never empty, and the loop always advances.
				if (!cur.isEmpty() && curW + add > w) {
					lines.add(cur); cur = new ArrayList<>(); curW = 0;
					add = measureChip(f, c);
				}
				cur.add(c); curW += add;
			}
			if (!cur.isEmpty()) lines.add(cur);
			return lines;
		}
		@Override public int width(Font f) {
			// The card reports only the widest single chip, so chips never force the card wider.
			// The line count then follows from whatever width height() and draw() are given.
			int w = 0; for (Count c : counts) w = Math.max(w, measureChip(f, c)); return w;
		}
		@Override public int height(Font f, int w) { return lines(f, w).size() * LINE; }
		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {
			for (List<Count> line : lines(f, w)) {
				int sx = x;
				// Advances by the same measure plus gap used in lines(), so drawn positions match
				// the wrap decisions.
				for (Count c : line) { drawChip(ctx, f, c, sx, y); sx += measureChip(f, c) + CHIP_GAP; }
				y += LINE;
			}
		}
	}

	/** A single-line strip of bits, left to right. */
	record Inline(List<Bit> bits) implements Piece {
		static final int ICON_GAP = 3;
		static final int TEXT_GAP = 2;
		/** Any iconed bit makes the strip icon-row tall and lowers every caption. */
		boolean tall() {
			for (Bit b : bits) if (b.icon() != null) return true;
			return false;
		}
		static int bitWidth(Font f, Bit b) {
			if (b.dot()) return measureChip(f, new Count(b.color(), b.text()));
			if (b.icon() == null) return b.text() != null ? textWidth(f, b.text()) : 0;
			return ICON + (b.text() != null ? TEXT_GAP + textWidth(f, b.text()) : 0);
		}
		static int gap(Bit a, Bit b) {
			// Only a caption-less sprite icon followed by another sprite icon
			// compresses; everything else keeps the chip gap.
			return a.icon() != null && a.icon().sprite() != null
				&& a.text() == null && b.icon() != null && b.icon().sprite() != null ? ICON_GAP : CHIP_GAP;
		}
		@Override public int width(Font f) {
			int w = 0;
			for (int i = 0; i < bits.size(); i++) w += (i > 0 ? gap(bits.get(i - 1), bits.get(i)) : 0) + bitWidth(f, bits.get(i));
			return w;
		}
		@Override public int height(Font f, int w) { return tall() ? ICON_ROW : LINE; }
		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {
			// When the strip is icon-tall, captions drop 4 px to centre against the 16 px icons.
			int ty = tall() ? y + 4 : y;
			for (int i = 0; i < bits.size(); i++) {
				Bit b = bits.get(i);
				if (i > 0) x += gap(bits.get(i - 1), b);
				// The dot chip has already advanced x, so it skips the common advance below.
				if (b.dot()) { drawChip(ctx, f, new Count(b.color(), b.text()), x, ty); x += measureChip(f, new Count(b.color(), b.text())); continue; }
				if (b.icon() != null) {
					b.icon().draw(ctx, x, y);
					if (b.text() != null) paintText(ctx, f, b.text(), x + ICON + TEXT_GAP, ty, b.color());
				} else if (b.text() != null) paintText(ctx, f, b.text(), x, ty, b.color());
				x += bitWidth(f, b);
			}
		}
	}

	/**
	 * Square cells: dark ring, lighter fill, the item drawn into the centre.
	 * The cross is a centred X glyph in a muted grey; flagged tints the ring gold.
	 */
	private record Slots(List<Slot> slots, int columns) implements Piece {
		static final int CELL = 18;
		static final int EDGE = 0xFF3B3B46, FILL = 0xFF1E1E26, CROSSED = 0xFF0C0C10;
		/**
		 * Ceiling division. Example: 5 slots in 4 columns make 2 rows.
		 */
		int rows() { return (slots.size() + columns - 1) / columns; }
		/**
		 * A short list reserves no empty columns. Example: 3 slots with 4 columns is 54 px wide.
		 */
		@Override public int width(Font f) { return Math.min(columns, slots.size()) * CELL; }
		@Override public int height(Font f, int w) { return rows() * CELL; }
		@Override public void draw(Gfx ctx, Font f, int x0, int y0, int w) {
			for (int i = 0; i < slots.size(); i++) {
				Slot s = slots.get(i);
				int x = x0 + (i % columns) * CELL, y = y0 + (i / columns) * CELL;
				// Fills the whole cell in the ring colour, then the inset fill leaves a 1 px ring.
				ctx.fill(x, y, x + CELL, y + CELL, s.flagged() ? 0xFFE6C07F : EDGE);
				ctx.fill(x + 1, y + 1, x + CELL - 1, y + CELL - 1, s.crossed() ? CROSSED : FILL);
				if (s.stack() != null && !s.stack().isEmpty()) {
					ctx.item(s.stack(), x + 1, y + 1);
					// Stack count and durability overlays.
					ctx.itemDecorations(f, s.stack(), x + 1, y + 1);
				} else if (s.crossed()) Glyphs.drawCentred(ctx, Glyphs.CROSS, x + 9, y + 9, 0xFFA0A0A0);
			}
		}
	}

	/**
	 * A warning row: the status sign, then the text trimmed to the card, in
	 * the same gold as a flagged slot.
	 */
	private record Warning(String text) implements Piece {
		static final int SIGN = 9;
		/**
		 * A 9 px sign, then a 3 px gap before the text.
		 */
		@Override public int width(Font f) { return SIGN + 3 + f.width(text); }
		@Override public int height(Font f, int w) { return LINE; }
		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {
			GuiSprites.blit(ctx, Icons.WARNING.sprite(), x, y - 1, SIGN, SIGN);
			ctx.text(f, Text.trim(f, text, w - SIGN - 3), x + SIGN + 3, y, 0xFFE6C07F, true);
		}
	}

	/** A strip of key->action affordances on one keyed band: keys, then the verb. */
	private record Hints(List<Hint> hints) implements Piece {
		static int hintWidth(Font f, Hint h) {
			int w = f.width(h.action()) + 2;
			for (String cap : h.caps()) w += keycapWidth(f, cap) + 2;
			return w;
		}
		@Override public int width(Font f) {
			int w = 0;
			for (int i = 0; i < hints.size(); i++) w += (i > 0 ? PAD + 3 : 0) + hintWidth(f, hints.get(i));
			return w;
		}
		@Override public int height(Font f, int w) { return KEY_ROW; }
		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {
			int capY = y + 1;
			int ty = y + 4;
			for (Hint h : hints) {
				for (String cap : h.caps()) x += keycap(ctx, f, x, capY, cap) + 2;
				ctx.text(f, h.action(), x + 2, ty, 0xFFA0A0A0, true);
				// Mirrors hintWidth: caps plus 2 each, then 2 + the action width, then an 8 px gap
				// before the next hint.
				x += 2 + f.width(h.action()) + PAD + 3;
			}
		}
	}

	private final class KeyRow implements Piece {
		final String cap, action; final int[] spriteSize; final Identifier sprite;
		KeyRow(String cap, int[] spriteSize, String action) { this(cap, spriteSize, action, null); }
		KeyRow(String cap, int[] spriteSize, String action, Identifier sprite) {
			this.cap = cap; this.spriteSize = spriteSize; this.action = action; this.sprite = sprite;
		}
		/**
		 * Two px of margin beyond the cap or sprite width.
		 */
		int capWidth(Font f) { return (sprite != null ? spriteSize[0] : keycapWidth(f, cap)) + 2; }
		// Actions line up at a shared indent: the cap column is the widest cap
		// among the card's key rows.
		@Override public int width(Font f) { return capColumn(f) + PAD + 1 + f.width(action); }
		/**
		 * A sprite row is at least ROW tall, or the sprite plus a pixel above and below.
		 */
		@Override public int height(Font f, int w) { return sprite != null ? Math.max(ROW, spriteSize[1] + 2) : KEY_ROW; }
		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {
			int h = height(f, w);
			// The cap at its own size, centred vertically in the row.
			if (sprite != null) GuiSprites.blit(ctx, sprite, x, y + (h - spriteSize[1]) / 2, spriteSize[0], spriteSize[1]);
			else keycap(ctx, f, x, y + (h - CAP_H) / 2, cap);
			ctx.text(f, action, x + capColumn(f) + PAD + 1, y + (h - 8) / 2, 0xFFA0A0A0, true);
		}
	}

	/** A hairline with room around it in its own band. */
	private record Separator() implements Piece {
		@Override public int width(Font f) { return 0; }   // doesn't inflate the card's width
		/**
		 * A 6 px band with the hairline one pixel below its top.
		 */
		@Override public int height(Font f, int w) { return PAD + 1; }
		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {
			Draw.hairline(ctx, x, y + 1, w);
		}
	}

	/**
	 * Cards side by side on a shared top edge. Each column is its card's own
	 * pieces at its own measured width; the strip takes the tallest.
	 */
	private record Columns(int gap, List<Card> cards) implements Piece {
		@Override public int width(Font f) {
			int w = 0;
			for (int i = 0; i < cards.size(); i++) w += (i > 0 ? gap : 0) + cards.get(i).width(f);
			return w;
		}
		@Override public int height(Font f, int w) {
			int h = 0;
			// Each column is measured at its own width; the w passed in does not affect the
			// strip's height.
			for (Card c : cards) h = Math.max(h, c.height(f, c.width(f)));
			return h;
		}
		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {
			for (Card c : cards) { int cw = c.width(f); c.draw(ctx, f, x, y, cw); x += cw + gap; }
		}
	}

	/** An accented left divider, then inner pieces -- the juncture for cards-in-a-card. */
	private record Section(int accent, Card inner) implements Piece {
		static final int INSET = PAD + 1;
		@Override public int width(Font f) { return INSET + inner.width(f); }
		/**
		 * Measured at w - INSET, the same width draw hands the inner card, so the accent bar
		 * matches the inner card's height.
		 */
		@Override public int height(Font f, int w) { return inner.height(f, w - INSET); }
		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {
			Draw.accentBar(ctx, x, y, height(f, w), accent);
			inner.draw(ctx, f, x + INSET, y, w - INSET);
		}
	}

	private record Space(int px) implements Piece {
		@Override public int width(Font f) { return 0; }
		@Override public int height(Font f, int w) { return px; }
		@Override public void draw(Gfx ctx, Font f, int x, int y, int w) {}
	}

	private record Custom(int w, int h, Painter painter) implements Piece {
		/**
		 * Reports the fixed size it was built with, whatever box it is drawn into.
		 */
		@Override public int width(Font f) { return w; }
		@Override public int height(Font f, int width) { return h; }
		@Override public void draw(Gfx ctx, Font f, int x, int y, int width) {
			// Bridged custom pieces from old call sites still receive a
			// GuiGraphicsExtractor.
			painter.paint(com.telrario.common.ui.ExtractorGfx.unwrap(ctx), f, x, y, width);
		}
	}

	/** Live keycap column width: the widest cap among keyed rows plus a margin, 0 if none. */
	private int keyColumn(Font f) {
		int w = 0;
		// Only right-edge keys count; label keys ride their label and stay out of the column.
		// Example: a 15 px widest cap gives a 19 px column. With no keyed rows the column is 0.
		for (Piece p : pieces) if (p instanceof Row r && r.key != null) w = Math.max(w, keycapWidth(f, r.key) + 4);
		return w;
	}

	private int capColumn(Font f) {
		int w = 0;
		for (Piece p : pieces) if (p instanceof KeyRow k) w = Math.max(w, k.capWidth(f));
		return w;
	}

	@Deprecated
	public void draw(net.minecraft.client.gui.GuiGraphicsExtractor ctx, Font f, int x, int y, int w) {
		draw(com.telrario.common.ui.ExtractorGfx.of(ctx), f, x, y, w);
	}

	@Deprecated
	public void drawFramed(net.minecraft.client.gui.GuiGraphicsExtractor ctx, Font f, int x, int y) {
		drawFramed(com.telrario.common.ui.ExtractorGfx.of(ctx), f, x, y);
	}

	@Deprecated
	public boolean place(HudPanel panel, net.minecraft.client.gui.GuiGraphicsExtractor ctx, Font f) {
		return place(panel, com.telrario.common.ui.ExtractorGfx.of(ctx), f);
	}

	@Deprecated
	public boolean placeBare(HudPanel panel, net.minecraft.client.gui.GuiGraphicsExtractor ctx, Font f) {
		return placeBare(panel, com.telrario.common.ui.ExtractorGfx.of(ctx), f);
	}

	@Deprecated
	public static void note(net.minecraft.client.gui.GuiGraphicsExtractor ctx, Font font, int cx, int y, String text,
			int color, String owner, int priority) {
		note(com.telrario.common.ui.ExtractorGfx.of(ctx), font, cx, y, text, color, owner, priority);
	}

	@Deprecated
	public static void note(net.minecraft.client.gui.GuiGraphicsExtractor ctx, Font font, int cx, int y, String text,
			int color) {
		note(com.telrario.common.ui.ExtractorGfx.of(ctx), font, cx, y, text, color);
	}

	@Deprecated
	public static int keycap(net.minecraft.client.gui.GuiGraphicsExtractor ctx, Font font, int x, int y, String text) {
		return keycap(com.telrario.common.ui.ExtractorGfx.of(ctx), font, x, y, text);
	}
}
