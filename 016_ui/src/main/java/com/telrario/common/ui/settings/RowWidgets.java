package com.telrario.common.ui.settings;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.BlockIcons;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.Screens;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.vanilla.ItemPicker;
import com.telrario.common.ui.vanilla.PopupList;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * Builds each row's interactive widgets and owns the control
 * plumbing behind them — mutations edit the config first and notify
 * the host after.
 *
 * <p>
 * Widgets are unpositioned and tagged with row-local offsets here;
 * the screen assigns the real coordinates.
 */
final class RowWidgets {

	/** Callbacks into the screen that owns the rows. */
	interface Host {
		Screen screen();

		/** Rebuild every row. */
		void rebuild();

		/** Rebuild and name the setting whose widget picks up focus. */
		void rebuildFocusing(Setting s);

		ScreenRectangle listClip();

		/** Offer suggestions for `field`'s input; `apply` adds one. */
		void suggest(EditBox field, Setting s, Consumer<String> apply);
	}

	private final Host host;
	private final Settings settings;
	private final Look look;
	private final Font font;
	private final Layout layout;
	private final PopupList popup;
	/** Whether item icons and slots are used. */
	private final boolean items;

	RowWidgets(Host host, Settings settings, Look look, Font font, Layout layout, PopupList popup, boolean items) {
		this.host = host;
		this.settings = settings;
		this.look = look;
		this.font = font;
		this.layout = layout;
		this.popup = popup;
		this.items = items;
	}

	private static Component t(String key) {
		return Component.translatable("telrario_common.settings." + key);
	}

	/** Build `r`'s widgets into it. `first` matters only for headings. */
	void build(Row r, boolean first) {
		if (r.tiles != null) {
			tiles(r);
			return;
		}

		if (r.caption()) {
			// The top of a tab needs less air.
			r.h = first ? 16 : 26;
			if (r.fold != null) {
				Setting f = r.fold;
				add(r, new Controls.Fold(r.caption, layout.listW, () -> {
					// A null fold state counts as unfolded, so the first click folds.
					f.folded = !Boolean.TRUE.equals(f.folded);
					FoldMemory.remember(settings, f);
					// Rebuilding drops every widget; naming the setting lets focus return to this
					// caption's new fold control.
					host.rebuildFocusing(f);
				}), 0, r.h - 14, false);
			}
			return;
		}

		Setting s = r.s;
		int listW = layout.listW;

		if (s.kind.text()) {
			// This height must match RowPainter.row: 10 px per wrapped line plus 8 px of padding.
			r.h = Text.wrap(font, s.label.getString(), listW).size() * 10 + 8;
			return;
		}

		if (s.kind == SettingKind.PREVIEW) {
			// RowPainter draws the preview at top + 4. The extra 8 + 2 px gives room above and
			// below.
			r.h = s.previewHeight.applyAsInt(previewW(s)) + 8 + 2;
			return;
		}

		if (s.kind.wide()) {
			// Controls start below the heading strip. RowPainter.renderTable draws its lines from
			// the same 28 px offset.
			int y = 28;
			// In the wide layout the reset sits beside the heading.
			if (s.reset != null) add(r, reset(s), layout.resetX(), 4, false);
			y = s.kind == SettingKind.STRINGS ? strings(r, s, y) : table(r, s, y);
			r.h = y + 4;
			return;
		}

		int cx = layout.controlX(), cw = layout.controlW();
		// Normal rows are 24 px high. A 20 px control at mid − 10 spans 2 to 22.
		r.h = 24;
		int mid = r.h / 2;

		switch (s.kind) {
			case TOGGLE -> {
				add(r, new Controls.Switch(look, 0, 0,
						s.label, s.toggleGet, s.toggleSet),
						cx + cw - 28, mid - 8, true);
				if (s.moreLabel != null) {
					// The button sits left of the 28 px switch with a 4 px gap. It is as wide as
					// its label plus 16, capped to the room left.
					int bw = Math.min(cw - 28 - 4, font.width(s.moreLabel) + 16);
					Controls.Btn more = new Controls.Btn(look, 0, 0, bw, 20,
							s.moreLabel,
							() -> {
								s.moreRun.accept(host.screen());
								settings.changed();
								// The action may have opened another screen.
								if (Screens.current() == host.screen()) host.rebuild();
							});
					add(r, more, cx + cw - 28 - 4 - bw, mid - 10, false);
				}
			}
			case CHOICE -> choice(r, s, cx, mid - 10, cw);
			case SLIDER -> add(r, new Controls.Slider(look, 0, 0, cw, 20, s),
					cx, mid - 10, true);
			case NUMBER -> {
				// The unit trails the field: carve its room off first.
				int fw = numberFieldW(s, cw);
				KitNumberBox box = new KitNumberBox(font, look, 0, 0, fw, 20, s.label);
				box.range(s.decimalMin, s.decimalMax)
						.step(s.decimalStep)
						.decimals(s.decimals);
				box.setNumber(s.decimal.getAsDouble());
				box.setResponder(text -> {
					try {
						// Unparseable input, such as an empty or lone "-" field while typing, is
						// ignored and the setting keeps its last value.
						s.setDecimal.accept(Double.parseDouble(text.trim()));
					} catch (NumberFormatException ignored) {
					}
				});
				add(r, box, cx, mid - 10, true);
			}
			case COLOR -> {
				Controls.Swatches sw = new Controls.Swatches(look, 0, 0,
						s.label, ColorPalette.swatches(s, cw), s.number, s.setNumber);
				add(r, sw, cx + cw - sw.getWidth(), mid - sw.getHeight() / 2, true);
			}
			case ITEMS -> {
				if (items) {
					List<ItemPicker.Option> opts = new ArrayList<>();
					for (Settings.Item it : s.items)
						opts.add(new ItemPicker.Option(icon(it.icon()), it.name()));
					Controls.Slots slots = new Controls.Slots(look, 0, 0,
							s.label, opts, s.itemOn, s.itemFlip);
					add(r, slots, cx + cw - slots.getWidth(), mid - 9, true);
				} else {
					itemButtons(r, s, cx, mid - 10, cw);
				}
			}
			case ACTION -> {
				Controls.Btn b = new Controls.Btn(look, 0, 0, cw, 20, s.button, () -> {
					s.run.accept(host.screen());
					settings.changed();
					// The action may have opened another screen.
					if (Screens.current() == host.screen()) host.rebuild();
				});
				b.confirm = s.confirm;
				add(r, b, layout.listW - cw, mid - 10, true);
			}
			case PRESET -> {
				Controls.Btn b = new Controls.Btn(look, 0, 0, cw, 20,
						s.press != null ? s.label : t("preset.use"),
						() -> {
							// A tile with its own press action does not trigger a rebuild here.
							if (s.press != null) s.press.run();
							else {
								settings.use(s);
								host.rebuild();
							}
						});
				b.chosen = () -> s.preset != null && s.preset.inUse();
				b.chosenLabel = t("preset.in_use");
				add(r, b, layout.listW - cw, mid - 10, true);
			}
			default -> { }
		}

		if (s.reset != null)
			add(r, reset(s), layout.resetX(), mid - 10, false);
	}

	// Preset tiles flow into a grid of two or three columns, chosen
	// by the list width.
	private void tiles(Row r) {
		int n = r.tiles.size();
		int listW = layout.listW;
		// Examples: two tiles give two columns, and four tiles give a 2×2 grid rather than 3 + 1.
		// If the last tile has a press action, the full column count is used regardless of n.
		// r.tiles must be non-empty, since getLast throws on an empty list.
		int cols = Math.min(n, listW >= 330 ? 3 : 2);
		if (n == 4) cols = 2;
		if (r.tiles.getLast().press != null) cols = listW >= 330 ? 3 : 2;
		// Column width after the 4 px gutters: listW 334 with 3 columns gives (334 − 8) / 3 = 108.
		int w = (listW - (cols - 1) * 4) / cols;

		int y = 4;
		for (int start = 0; start < n; start += cols) {
			// A line grows with its tallest tile, so a two-line
			// description cannot overlap the description under it.
			int lineH = 0;
			for (int i = start; i < Math.min(n, start + cols); i++)
				lineH = Math.max(lineH,
						PresetTile.height(r.tiles.get(i), w));
			for (int i = start; i < Math.min(n, start + cols); i++) {
				Setting s = r.tiles.get(i);
				PresetTile tile = new PresetTile(look, s, w, items, host::listClip,
						() -> {
							if (s.press != null) s.press.run();
							else {
								settings.use(s);
								host.rebuild();
							}
						},
						s.menu == null ? null : t -> {
							List<OwnPresets.MenuLine> menu = s.menu.get();
							List<PopupList.Item> lines = new ArrayList<>();
							for (OwnPresets.MenuLine m : menu) lines.add(m.item());
							popup.open(t.getX(), t.getY(), t.getWidth(), t.getHeight(), lines, -1,
									k -> menu.get(k).run().run());
						});
				tile.setHeight(lineH);
				r.widgets.add(new Row.Placed(tile, (i - start) * (w + 4), y, true));
			}
			y += lineH + 4;
		}
		// The trailing 4 px gap is dropped and 4 px of bottom padding is added.
		r.h = y - 4 + 4;
	}

	/** The width this preview paints at: as wide as the list, bounded
	 * by the view's height so it cannot eat every other section. The
	 * one source of truth for both row height and drawing. */
	int previewW(Setting s) {
		int pw = Math.min(layout.listW, 300);
		int room = layout.listH() / 2;
		while (pw > 80 && s.previewHeight.applyAsInt(pw) > room) pw -= 10;
		return pw;
	}

	/** A number field's width — the control column minus the unit's
	 * room. Positioning and sizing must agree on this, or the field
	 * runs under the unit. */
	int numberFieldW(Setting s, int cw) {
		// This subtracts the unit's text width plus RowPainter's 4 px gap.
		return s.unit == null ? cw : cw - font.width(s.unit) - 4;
	}

	// The reset shows while the setting is edited.
	private Controls.Reset reset(Setting s) {
		return new Controls.Reset(look, 0, 0,
				s::changed,
				// A reset is a change like any other.
				() -> {
					s.reset.run();
					settings.changed();
					// Lists and number fields show the new value only
					// in rebuilt widgets.
					if (s.kind == SettingKind.STRINGS || s.kind == SettingKind.NUMBER)
						host.rebuild();
				});
	}

	// A card supplier failing for one build must not take the screen
	// with it.
	private ItemStack icon(Supplier<ItemStack> s) {
		try {
			return s.get();
		} catch (RuntimeException e) {
			return ItemStack.EMPTY;
		}
	}

	// Without item icons: one toggle button per item, splitting the
	// control width evenly.
	private void itemButtons(Row r, Setting s, int x, int y, int w) {
		int n = s.items.size();
		// Buttons have 2 px gaps, and the last one takes the rounding remainder. For example, w =
		// 101 and n = 3 give 32, 32 and 33. s.items must be non-empty, or the division fails.
		int bw = (w - (n - 1) * 2) / n;
		for (int i = 0; i < n; i++) {
			int idx = i;
			Controls.Btn b = new Controls.Btn(look, 0, 0,
					i == n - 1 ? w - (n - 1) * (bw + 2) : bw, 20,
					s.items.get(i).name(), () -> s.itemFlip.accept(idx));
			b.chosen = () -> s.itemOn.test(idx);
			b.toggle = true;
			b.setTooltip(Tooltip.create(s.items.get(i).name()));
			add(r, b, x + i * (bw + 2), y, true);
		}
	}

	private void choice(Row r, Setting s, int x, int y, int w) {
		// Few enough, and short enough, to stay visible at once.
		int n = s.names.size();
		int segW = (w - (n - 1) * 2) / n;
		// Segments are used only for three or fewer choices, each label fitting its segment with 8
		// px to spare. Otherwise a dropdown is used.
		boolean fits = n <= 3;
		for (Component c : s.names) fits &= font.width(c) + 8 <= segW;
		if (fits) {
			for (int i = 0; i < n; i++) {
				int idx = i;
				int sx = x + i * (segW + 2);
				// The last segment takes the rounding remainder, so the row always ends at x + w.
				int sw = i == n - 1 ? w - (n - 1) * (segW + 2) : segW;
				Controls.Btn b = new Controls.Btn(look, 0, 0, sw, 20,
						s.names.get(i), () -> s.pick.accept(idx));
				b.chosen = () -> s.chosen.getAsInt() == idx;
				add(r, b, sx, y, true);
			}
		} else {
			List<PopupList.Item> list = new ArrayList<>();
			for (int i = 0; i < n; i++) list.add(new PopupList.Item(s.names.get(i),
					s.valueHints == null ? null : s.valueHints.get(i)));
			add(r, new Controls.Dropdown(look, 0, 0, w, 20, popup, list, s.names,
					s.chosen, s.pick), x, y, true);
		}
	}

	// The entries as removable chips, then a field and a button that
	// add a new one.
	private int strings(Row r, Setting s, int y) {
		int listW = layout.listW;
		List<String> list = s.strings.get();

		// Chips break to a new line before one that would pass the
		// right edge.
		int x = 0;
		for (String entry : list) {
			ItemStack icon = s.chipIcon == null || !items
					? ItemStack.EMPTY : icon(() -> s.chipIcon.apply(entry));
			// An entry with an item icon chips by the item's name.
			String text = s.chipIcon == null || !items
					? entry : BlockIcons.displayName(entry);
			int w = Math.min(listW, Controls.Chip.width(text, icon));
			// A chip wraps only when it is not first on its line, so a chip as wide as the list
			// still gets placed.
			if (x > 0 && x + w > listW) {
				x = 0;
				y += 16;
			}
			Controls.Chip chip = new Controls.Chip(
					look, 0, 0, Text.trim(font, text, listW - 20 - 14), icon,
					() -> {
						// The current list is read at click time, not the one captured when the
						// chip was built.
						List<String> next = new ArrayList<>(s.strings.get());
						next.remove(entry);
						s.setStrings.accept(next);
						host.rebuild();
					});
			// When the chip shows a display name, the tooltip gives
			// the stored entry.
			if (!text.equals(entry)) chip.setTooltip(Tooltip.create(
					Component.literal(entry)));
			add(r, chip, x, y, true);
			x += w + 2;
		}
		// The last chip line's 16 px step plus a 2 px gap before the field.
		if (!list.isEmpty()) y += 18;

		int addW = Math.max(40, font.width(t("add")) + 16);
		EditBox field = new TextField(font, look, 0, 0, listW - addW - 4, 20, s.label, false) {
			@Override public boolean keyPressed(KeyPress input) {
				// Enter adds the typed value and is consumed, so the field never receives it.
				if (input.key() == Keys.KEY_RETURN || input.key() == Keys.KEY_NUMPADENTER) {
					addString(s, this);
					return true;
				}
				return super.keyPressed(input);
			}
		};
		if (s.placeholder != null) field.setHint(s.placeholder);
		if (s.suggest != null) field.setResponder(
				v -> host.suggest(field, s, v2 -> addValue(s, v2)));
		r.field = field;
		add(r, field, 0, y, true);
		add(r, new Controls.Btn(look, 0, 0, addW, 20, t("add"),
				() -> addString(s, field)), listW - addW, y, true);
		return y + 20;
	}

	private void addString(Setting s, EditBox field) {
		addValue(s, field.getValue().strip());
	}

	/** Append one checked value; shared by the field and the
	 * suggestion hint. */
	private void addValue(Setting s, String v) {
		// Blank values are ignored. A duplicate is not appended, but the rebuild still runs.
		if (v.isEmpty()) return;

		List<String> list = s.strings.get();
		if (!list.contains(v)) {
			List<String> next = new ArrayList<>(list);
			next.add(v);
			s.setStrings.accept(next);
		}
		host.rebuildFocusing(s);
	}

	private int table(Row r, Setting s, int y) {
		List<Settings.Line> lines = s.lines.get();
		// An empty table reserves 10 px for the empty message RowPainter draws.
		if (lines.isEmpty()) return y + 10;

		int bw = tableButtonW(layout);
		for (Settings.Line line : lines) {
			add(r, new Controls.Btn(look, 0, 0, bw, 20, line.button(),
					() -> {
						line.action().run();
						settings.changed();
						host.rebuild();
					}), layout.listW - bw, y, true);
			y += 22;
		}
		// The trailing 2 px gap after the last button is dropped.
		return y - 2;
	}

	/** The wide layout's row-button width — shared so the text is
	 * trimmed against the same edge the button occupies. */
	static int tableButtonW(Layout layout) {
		// The button is capped at 80 px so wide layouts leave room for the line text.
		return Math.min(layout.controlW(), 80);
	}

	private static void add(Row r, AbstractWidget w, int dx, int dy, boolean followsSetting) {
		r.widgets.add(new Row.Placed(w, dx, dy, followsSetting));
	}
}
