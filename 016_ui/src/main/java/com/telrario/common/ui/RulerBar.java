package com.telrario.common.ui;

import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.Look;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import net.minecraft.client.gui.Font;
import net.minecraft.world.item.ItemStack;

/**
 * One drawn vertical ruler: a track with tick labels to its left, an optional head
 * plate above it, and a band around the chosen value. The bar's area is shaded, with
 * a fade band ({@link #SHADE_FADE}) just outside its left edge. {@code free} makes the
 * whole range pickable; otherwise a pick lands on the nearest stop.
 */
public final class RulerBar {
	/** Inset from the bar's top and bottom edges to the track; also the gap before the labels. */
	private static final int PAD = 6;
	/** Gap between the head plate and the track below it. */
	private static final int CAP_GAP = 3;
	/** Height of a tag; also the least spacing between tick labels. */
	private static final int TAG_H = 13;
	/**
	 * Gap between the track's right side and the bar's right edge; the value band and the mark
	 * notch sit in it.
	 */
	private static final int EDGE = 4;
	/** Least pixel gap between adjacent ticks. */
	private static final int TICK_GAP = 22;
	/** Width of the label gutter. */
	private static final int NUMBER_W = 30;
	/** How far a note may shift from its own row to find free space. */
	private static final int NOTE_NUDGE = 11;
	/** Width of the fade band just left of the shaded bar. */
	private static final int SHADE_FADE = 22;
	/** Dim strength the fade steps up to (0-255 alpha). */
	private static final int SHADE_A = 168;
	/**
	 * Pixel size of an item icon, used to centre the head icon on its plate.
	 */
	private static final int ICON = 16;
	/** Most icons shown in a value tag. */
	private static final int MAX_ICONS = 8;

	/** A value with a word, shown beside it while the bar is pointed at. */
	public record Note(int value, String text) {
	}

	/** Paints the track face, {@code tw} wide from {@code tx}, between {@code top} and {@code bottom}. */
	@FunctionalInterface
	public interface TrackPainter {
		void paint(Gfx ctx, int tx, int top, int tw, int bottom);
	}

	private final Look look;
	private final Consumer<Integer> onPick;

	private int x, y, w, h;
	private RulerScale scale = new RulerScale(0, 0, 0, 1);
	private int min, max, unit = 1;
	private Set<Integer> stops = Set.of();
	private Integer value;
	/** Secondary value marked with a notch beside the track, or none. */
	private Integer mark;
	private String head;
	private ItemStack headIcon = ItemStack.EMPTY;
	private IntFunction<String> tick = Integer::toString;
	private IntFunction<String> chosen = Integer::toString;
	private IntFunction<String> detail = Integer::toString;
	private boolean dragging, free;
	private double dragY;
	private TrackPainter track = (ctx, tx, top, tw, bottom) ->
			ctx.fill(tx, top, tx + tw, bottom, 0x60FFFFFF);
	/** Width of the drawn track, in pixels. */
	private int trackW = 3;
	private List<Note> notes = List.of();
	private IntFunction<List<ItemStack>> items = v -> List.of();

	public RulerBar(Look look, Consumer<Integer> onPick) {
		this.look = look;
		this.onPick = onPick;
	}

	public void setGeometry(int x, int y, int w, int h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		rescale();
	}

	/** Horizontal space the bar needs: label gutter plus track plus edge. */
	public static int width(int trackW) {
		return NUMBER_W + trackW + EDGE;
	}

	public void setRange(int min, int max, int unit, Collection<Integer> stops) {
		this.min = min;
		this.max = max;
		this.unit = unit;
		// The TreeSet copy sorts the stops ascending and drops duplicates.
		this.stops = new TreeSet<>(stops);
		rescale();
	}

	public void setFree(boolean free) {
		this.free = free;
	}

	/**
	 * The track's top depends on head and trackW, so every setter that changes them, the geometry
	 * or the range must call this.
	 */
	private void rescale() {
		int t = trackTop();
		scale = new RulerScale(min, max, t, y + h - PAD - t);
	}

	private int railX() {
		return x + w - trackW - EDGE;
	}

	/** Below the head plate when there is one. */
	private int trackTop() {
		// The head plate is a square trackW on a side. With trackW 3 the track starts at y + 6 + 3
		// + 3 = y + 12.
		return y + PAD + (head == null ? 0 : trackW + CAP_GAP);
	}

	/** Sets the head plate's label and icon, drawn above the track. */
	public void head(String label, ItemStack icon) {
		head = label;
		headIcon = icon;
		rescale();
	}

	public void text(IntFunction<String> tick, IntFunction<String> chosen, IntFunction<String> detail) {
		this.tick = tick;
		this.chosen = chosen;
		this.detail = detail;
	}

	public void track(TrackPainter painter, int width) {
		this.track = painter;
		this.trackW = width;
		rescale();
	}

	/** Items shown in a value's tag. */
	public void items(IntFunction<List<ItemStack>> items) {
		this.items = items;
	}

	public void setNotes(List<Note> notes) {
		this.notes = List.copyOf(notes);
	}

	public void setValue(Integer value) {
		this.value = value;
	}

	public void setMark(Integer mark) {
		this.mark = mark;
	}

	public boolean isInside(double mx, double my) {
		return Draw.over(mx, my, x, y, w, h);
	}

	private boolean overHead(double mx, double my) {
		return head != null && Draw.over(mx, my, railX(), y + PAD, trackW, trackW);
	}

	private int stopAt(double my) {
		// With no stops, nearest returns the raw value, but clicks only get here when pickable()
		// holds.
		return free ? scale.value(my) : RulerScale.nearest(stops, scale.value(my));
	}

	private boolean pickable() {
		return free || !stops.isEmpty();
	}

	/**
	 * Any click inside is consumed, even on a bar with nothing to pick. A click on the head plate
	 * clears the value.
	 */
	public boolean mouseClicked(double mx, double my) {
		if (!isInside(mx, my))
			return false;
		if (overHead(mx, my)) {
			pick(null);
		} else if (pickable()) {
			dragging = true;
			dragY = my;
			pick(stopAt(my));
		}
		return true;
	}

	public boolean mouseDragged(double my) {
		if (!dragging)
			return false;
		dragY = my;
		pick(stopAt(my));
		return true;
	}

	public boolean mouseReleased() {
		// Reports whether this bar owned the drag, so only that release is consumed.
		boolean was = dragging;
		dragging = false;
		return was;
	}

	/**
	 * The listener fires only on a real change, so dragging within one stop's slot calls it once.
	 * Objects.equals lets null compare.
	 */
	private void pick(Integer v) {
		if (Objects.equals(v, value))
			return;
		this.value = v;
		onPick.accept(v);
	}

	public void render(Gfx ctx, Font font, int mouseX, int mouseY) {
		shade(ctx);

		int rail = railX();
		int top = trackTop();
		int bottom = y + h - PAD;
		int numbers = rail - PAD;
		// Dragging keeps the notes up after the cursor leaves the bar.
		boolean pointed = isInside(mouseX, mouseY) || dragging;
		boolean onHead = overHead(mouseX, mouseY);
		// Head plate, then the track.
		if (head != null) {
			KitFrame.plate(ctx, look, rail, y + PAD, trackW, trackW, onHead, value == null);
			if (!headIcon.isEmpty()) {
				// A negative offset when trackW is under 16 lets the icon overhang the plate
				// evenly on both sides.
				ctx.fakeItem(headIcon, rail + (trackW - ICON) / 2, y + PAD + (trackW - ICON) / 2);
			}
		}
		track.paint(ctx, rail, top, trackW, bottom);
		// Stop marks just left of the track.
		int share = Math.max(1, (bottom - top) / Math.max(1, max - min + 1));
		for (int s : stops) {
			int sy = scale.y(s);
			// This local h is the mark's half-height and hides the bar's height field inside the
			// loop.
			int h = Math.max(1, share / 2);
			ctx.fill(rail - 3, Math.max(top, sy - h), rail - 1, Math.min(bottom, sy + h + 1),
					0xE0FFFFFF);
		}
		// Tick labels, skipping any that would crowd the value's row or each other.
		List<Integer> used = new ArrayList<>();
		if (value != null)
			used.add(scale.y(value));
		for (int t : scale.ticks(unit, TICK_GAP)) {
			int ty = scale.y(t);
			if (!free(used, ty, TAG_H))
				continue;
			used.add(ty);
			String s = tick.apply(t);
			Text.draw(ctx, font, s, numbers - font.width(s), ty - font.lineHeight / 2, 0xFFFFFFFF);
		}

		// notes, shown while the bar is pointed at
		if (pointed) {
			// Notes end just inside the left edge of the tick-label gutter.
			int right = numbers - NUMBER_W + 2;
			for (Note n : notes) {
				int ny = scale.y(n.value());
				// Sit at the row, else a step up or down, whichever clears both the earlier notes
				// and the edges; one that fits nowhere is dropped.
				for (int at : new int[] { ny, ny - NOTE_NUDGE, ny + NOTE_NUDGE }) {
					// Only earlier notes are checked, and at their own rows, not at the rows they
					// were nudged to.
					if (at >= top && at <= bottom - font.lineHeight && notesFree(notes, n, at, font.lineHeight + 2)) {
						Text.draw(ctx, font, n.text(), right - font.width(n.text()), at - font.lineHeight / 2,
								0xFFA0A0A0);
						break;
					}
				}
			}
		}
		// Band around the chosen value, with its tag.
		if (value != null) {
			// While dragging a free bar the band follows the cursor; otherwise it sits on the value.
			int vy = free && dragging
					? (int) Math.round(Math.max(top, Math.min(bottom, dragY)))
					: scale.y(value);
			// At least 5 px tall, so the band stays visible when slots are thin.
			int band = Math.max(5, share);
			int by = vy - band / 2;
			int c = 0xFFFFFFFF;
			// A one-pixel outline, top edge first, then the bottom, left and right edges. It
			// reaches 2 px past the track on each side.
			ctx.fill(rail - 2, by - 1, rail + trackW + 2, by, c);
			ctx.fill(rail - 2, by + band, rail + trackW + 2, by + band + 1, c);
			ctx.fill(rail - 2, by, rail - 1, by + band, c);
			ctx.fill(rail + trackW + 1, by, rail + trackW + 2, by + band, c);
			tag(ctx, font, chosen.apply(value), numbers, vy, items.apply(value));
		}
		// The marked value, drawn as a small notch right of the track.
		if (mark != null) {
			int py = scale.y(mark);
			int px = rail + trackW + 2;
			// A dark backing, then a small arrow shape drawn over it.
			ctx.fill(px - 1, py - 3, px + 3, py + 4, 0xC0000000);
			ctx.fill(px, py, px + 2, py + 1, 0xFFFFFFFF);
			ctx.fill(px + 1, py - 1, px + 2, py + 2, 0xFFFFFFFF);
		}

		if (onHead) {
			tag(ctx, font, head, rail - 3, y + PAD + trackW / 2, List.of());
		} else if (isInside(mouseX, mouseY) && !dragging && mouseY >= top - 2 && pickable()) {
			int s = stopAt(mouseY);
			tag(ctx, font, detail.apply(s), numbers, scale.y(s), items.apply(s));
		}
	}

	/** Shades the bar's area, fading in from a band just left of it. */
	private void shade(Gfx ctx) {
		// The shade runs 3 px past the bar's right edge.
		int right = x + w + 3;
		for (int i = 0; i < SHADE_FADE; i += 2) {
			// t runs from 1/22 to 21/22 in 11 strips; the last strip's alpha is about 153, just
			// below the body's 0xA8 (168).
			double t = (i + 1.0) / SHADE_FADE; // squared: dense nearest the ruler, feathers out
			ctx.fill(x - SHADE_FADE + i, y, x - SHADE_FADE + i + 2, y + h, ((int) (SHADE_A * t * t)) << 24);
		}
		ctx.fill(x, y, right, y + h, 0xA8000000);
	}

	/** Draws a label tag ending at {@code right}, with up to {@link #MAX_ICONS} icons to its left. */
	private static void tag(Gfx ctx, Font font, String label, int right, int cy, List<ItemStack> icons) {
		int tw = font.width(label) + 8;
		Draw.hudFrame(ctx, right - tw, cy - TAG_H / 2, tw, TAG_H);
		Text.draw(ctx, font, label, right - tw + 4, cy - font.lineHeight / 2 + 1, 0xFFFFFFFF);

		int n = Math.min(MAX_ICONS, icons.size());
		if (n == 0)
			return;
		// 16 px per icon plus 2 px padding each side. For example, 3 icons give 52.
		int iw = n * ICON + 4;
		int left = right - tw - 2 - iw;
		Draw.hudFrame(ctx, left, cy - 8 - 2, iw, ICON + 4);
		for (int i = 0; i < n; i++)
			ctx.fakeItem(icons.get(i), left + 2 + i * ICON, cy - 8);
	}

	private static boolean free(List<Integer> used, int at, int gap) {
		for (int u : used)
			if (Math.abs(u - at) < gap)
				return false;
		return true;
	}

	/** Like {@link #free}, but checks only the notes listed before {@code n}. */
	private boolean notesFree(List<Note> all, Note n, int at, int gap) {
		for (Note o : all) {
			// Comparison is by identity, so the walk stops at this note and later notes never
			// block it.
			if (o == n)
				return true;
			if (Math.abs(scale.y(o.value()) - at) < gap)
				return false;
		}
		return true;
	}
}
