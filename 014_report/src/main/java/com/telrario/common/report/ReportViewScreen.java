/*
 * Shows one attachment's text in a scrolling, searchable reader. layout() rebuilds the search
 * field, wraps the text to the view's inner width into lines, then reruns the search. Each edit to
 * the field recomputes matches, and Enter steps through them. drawUnder paints only the lines in
 * view, highlighting the focused match and redaction markers. The shared state must agree: matches
 * holds indexes into lines, and match is an index into matches.
 */
package com.telrario.common.report;

import com.telrario.common.compat.Keys;
import com.telrario.common.ui.Click;
import com.telrario.common.ui.Gfx;
import com.telrario.common.ui.Icons;
import com.telrario.common.ui.KeyPress;
import com.telrario.common.ui.ScrollView;
import com.telrario.common.ui.Text;
import com.telrario.common.ui.settings.KitButton;
import com.telrario.common.ui.settings.KitFrame;
import com.telrario.common.ui.settings.KitScreen;
import com.telrario.common.ui.settings.KitStyle;
import com.telrario.common.ui.settings.TextField;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.Component;

/**
 * A full-screen reader for one long attached text - a log or a trace: find-as-you-type with match navigation, redaction markers
 * highlighted. Text is pre-wrapped so matches and markers never hide behind the clipped edge.
 */
final class ReportViewScreen extends KitScreen {

	/** The markers left behind by redaction - highlighted on sight. */
	private static final Pattern MARKS = Pattern.compile(
			"<player>|<uuid>|<ip>|<server>|<secret>|<email>|<world>|(?<![\\w./~-])~(?=[/\\\\])|… [\\d,]+ lines? left out …|… cut to fit …");

	private final Attachment attachment;
	private final String summary;
	private final ScrollView view = new ScrollView();

	/** The wrapped display lines; a match list indexes into this. */
	private List<String> lines = List.of();

	private TextField search;
	private String query = "";
	private List<Integer> matches = List.of();
	/** Index into {@code matches} of the focused one, or -1. */
	private int match = -1;
	/**
	 * Set by layout() and read by drawUnder() to place the count, the hairline and the clipped
	 * text.
	 */
	private int textTop, textBottom, searchY;

	ReportViewScreen(Attachment attachment, String summary, Screen parent) {
		super(Component.translatable(attachment.langKey()), parent);
		this.attachment = attachment;
		this.summary = summary;
	}

	@Override
	protected int maxContentWidth() {
		return 720;
	}

	@Override
	protected String titleBeside() {
		// A null summary shows nothing beside the title.
		return summary == null ? "" : summary;
	}

	@Override
	protected void layout() {
		int pad = KitFrame.inset(look);
		int x = panelX + pad;
		int w = panelW - 2 * pad;
		searchY = panelTop + pad - 2;

		// Space kept for the match count: up to 90 px or a quarter of the width. With w=200 that
		// is 50, so the field gets 200-50-6=144 px.
		int countW = Math.min(90, w / 4);
		search = new TextField(font, look, x, searchY, w - countW - 6, 18,
				Component.translatable("telrario.report.view.search"), true);
		search.setHint(Component.translatable("telrario.report.view.search.hint"));
		// The field is rebuilt on every layout, so the query kept in the field is restored and a
		// rebuild keeps the search.
		search.setValue(query);
		// Every edit reruns the search, which moves focus back to the first match.
		search.setResponder(v -> {
			query = v;
			findMatches();
		});
		addRenderableWidget(search);

		// Text starts below the 18 px field plus an 8 px gap; the hairline sits inside that gap at
		// textTop-4.
		textTop = searchY + 18 + 8;
		textBottom = panelBottom - 4;
		view.setBounds(panelX, textTop, panelW, textBottom - textTop, KitFrame.scrollInset(look), 0, 0);

		String text = attachment.text == null ? "" : attachment.text;
		// The callback gets the inner width and returns the content height. It also replaces
		// lines, so matches found before it would index stale lines; findMatches runs after it.
		view.layout(innerW -> {
			List<String> out = new ArrayList<>();
			// The limit -1 keeps trailing empty pieces, so text ending in a newline gets a final
			// blank line. Tabs become four spaces before wrapping, so widths match what is drawn.
			for (String raw : text.split("\n", -1)) {
				String line = raw.replace("\t", "    ");
				if (line.isEmpty()) out.add("");
				else out.addAll(Text.wrap(font, line, innerW));
			}
			lines = out;
			return out.size() * Text.lineStep(font);
		});
		findMatches();
	}

	@Override
	protected List<KitButton> footerLeft() {
		KitButton copy = new KitButton(look, 0, 0, 0, 20, Component.translatable("telrario.report.view.copy"),
				() -> minecraft.keyboardHandler.setClipboard(attachment.text == null ? "" : attachment.text))
				.icon(Icons.COPY_BUTTON);
		copy.setTooltip(Tooltip.create(Component.translatable("telrario.report.view.copy.tooltip")));
		return List.of(copy);
	}

	private void findMatches() {
		// The search is case-insensitive with a trimmed needle. A blank query leaves no matches
		// and sets match to -1.
		String needle = query.trim().toLowerCase(Locale.ROOT);
		List<Integer> out = new ArrayList<>();
		if (!needle.isEmpty()) {
			for (int i = 0; i < lines.size(); i++) {
				if (lines.get(i).toLowerCase(Locale.ROOT).contains(needle)) out.add(i);
			}
		}
		matches = out;
		match = out.isEmpty() ? -1 : 0;
		int step = Text.lineStep(font);
		if (match >= 0) view.reveal(matches.get(match) * step, step);
	}

	private void nextMatch(boolean back) {
		if (matches.isEmpty()) return;
		// Focus wraps around at both ends. With 5 matches, going back from 0 gives
		// floorMod(-1,5)=4, and going forward from 4 gives 0.
		match = Math.floorMod(match + (back ? -1 : 1), matches.size());
		// Scrolls so the focused line sits about a third of the way down the view.
		view.scrollTo(matches.get(match) * Text.lineStep(font) - view.viewHeight() / 3);
	}

	@Override
	protected void drawUnder(Gfx ctx, int mouseX, int mouseY, float delta) {
		int pad = KitFrame.inset(look);
		int right = panelX + panelW - pad;

		// The match count sits at the search box's right edge, clear of the box.
		if (!query.isBlank()) {
			String count = matches.isEmpty() ? I18n.get("telrario.report.view.no_match")
					: I18n.get("telrario.report.view.match", match + 1, matches.size());
			// The count is clipped to the gap between the field's right edge and the panel edge,
			// less 8 px. The max(0, ...) below stops a negative width when the gap is too small.
			int countW = Math.min(font.width(count), right - (search.getX() + search.getWidth()) - 8);
			Text.right(ctx, font, Text.trim(font, count, Math.max(0, countW)), right, searchY + 5,
					matches.isEmpty() ? KitStyle.bad() : cDim());
		}
		KitStyle.hairline(ctx, panelX + pad, textTop - 4, panelW - 2 * pad);

		int step = Text.lineStep(font);
		int left = view.contentX();
		int current = match >= 0 ? matches.get(match) : -1;
		view.clip(ctx);
		for (int line = view.offset() / step; line < lines.size(); line++) {
			int py = view.top(line * step);
			if (py >= textBottom) break;
			if (line == current) ctx.fill(left - 2, py - 1, left + view.contentWidth() + 2, py + 9, KitStyle.hover());
			renderMarked(ctx, lines.get(line), left, py);
		}
		view.unclip(ctx);
		view.renderBar(ctx, mouseX, mouseY);

		// Empty text splits to a single "", so a lone empty line counts as empty too.
		if (lines.isEmpty() || lines.size() == 1 && lines.getFirst().isEmpty()) {
			KitStyle.emptyState(ctx, font, I18n.get("telrario.report.view.empty"), null,
					panelX, panelW, (textTop + textBottom) / 2);
		}
	}

	/** A line with the redaction markers drawn in the warning colour, the rest the plain text colour. */
	private void renderMarked(Gfx ctx, String line, int x, int y) {
		// Walks the marker matches left to right, drawing the plain text before each marker and
		// then the marker, moving x by each width. The tail after the last marker is drawn last.
		Matcher m = MARKS.matcher(line);
		int at = 0;
		boolean shadow = shadow();
		while (m.find()) {
			String before = line.substring(at, m.start());
			ctx.text(font, before, x, y, cText(), shadow);
			x += font.width(before);
			ctx.text(font, m.group(), x, y, cWarn(), shadow);
			x += font.width(m.group());
			at = m.end();
		}
		ctx.text(font, line.substring(at), x, y, cText(), shadow);
	}

	@Override
	public boolean mouseClicked(Click click, boolean doubled) {
		// The scroll view gets clicks first, so its bar takes precedence over the widgets.
		if (view.mouseClicked(click.x(), click.y())) return true;
		return super.mouseClicked(click, doubled);
	}

	@Override
	public boolean mouseDragged(Click click, double dx, double dy) {
		if (view.mouseDragged(click.y())) return true;
		return super.mouseDragged(click, dx, dy);
	}

	@Override
	public boolean mouseReleased(Click click) {
		// The release always goes to the view, so a scrollbar drag ends even if the pointer is
		// released elsewhere.
		view.mouseReleased();
		return super.mouseReleased(click);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double h, double v) {
		if (view.mouseScrolled(mouseX, mouseY, v)) return true;
		return super.mouseScrolled(mouseX, mouseY, h, v);
	}

	@Override
	public boolean keyPressed(KeyPress input) {
		// Enter in the search field steps to the next match (shift: previous).
		if (Keys.isEnter(input.key()) && search != null && search.isFocused()) {
			// Shift held steps back to the previous match.
			nextMatch((input.modifiers() & Keys.MOD_SHIFT) != 0);
			return true;
		}
		return super.keyPressed(input);
	}
}
