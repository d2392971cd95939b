package com.telrario.common.report;

import com.mojang.blaze3d.platform.NativeImage;
import com.telrario.common.platform.Platform;
import com.telrario.common.ui.VanillaCalls;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Dev-only: renders the report screen in interesting states. Fills the fields,
 * builds the attachment list through the collector so the rows have plausible
 * names and sizes, and paints a stand-in screenshot into the reports folder.
 *
 * Nothing is sent.
 */
public final class ReportPreview {

	private ReportPreview() {}

	public enum State {
		EMPTY, FILLED, SCREENSHOT, ERROR, SENDING, SENT, SENT_UPDATE, FAILED, HISTORY, REPLY,
		FILLED_NARROW, REPLY_NARROW
	}

	/**
	 * Rows from the collector, keyed by provider id and kind wire name. An entry is filled on
	 * first use and never cleared, so later previews for the same key show the same rows.
	 */
	private static final Map<String, List<Attachment>> COLLECTED = new HashMap<>();

	private static final int NARROW_WIDTH = 400;

	private static final String ANSWER = "Yes, that makes sense. The material list will get a layer range in the next version: from and to, the same as the layer view. Until then, hiding layers doesn't change the counts.";

	/**
	 * A ready-to-open screen in the requested state, or null if the provider
	 * isn't registered. The caller decides how it gets on screen.
	 */
	public static Screen screen(String modId, State state) {
		var provider = Reports.provider(modId);
		if (provider == null) return null;

		// SENT and SENT_UPDATE return before any draft or attachment is built, so they never run
		// the collector or touch the screenshot file. Their follow-up action reopens this preview
		// in the HISTORY state.
		if (state == State.SENT) {
			return new ReportSentDialog(
					new ReportSender.Result(true, "R-7K3F9Q", null, "known", 14, "0.1.21", null, null),
					3, () -> screen(modId, State.HISTORY), null);
		}
		if (state == State.SENT_UPDATE) {
			// The sent state with a newer version available on both sites.
			var newer = new UpdateCheck.Latest("0.9.0",
					new UpdateCheck.Site("0.9.0", "https://modrinth.com/mod/" + modId),
					new UpdateCheck.Site("0.9.0",
							"https://www.curseforge.com/minecraft/mc-mods/" + modId));
			return new ReportSentDialog(
					new ReportSender.Result(true, "R-7K3F9Q", null, "known", 14, "0.1.21", null, null),
					3, () -> screen(modId, State.HISTORY), provider.name(), "0.1.20", () -> newer, null);
		}

		ReportKind kind = state == State.ERROR ? ReportKind.ERROR : ReportKind.BUG;
		String trace = state == State.ERROR ? trace(provider) : null;

		Draft draft = new Draft();
		if (state != State.EMPTY) {
			draft.title = state == State.ERROR
					? "Opened the menu while a build was loading"
					: "Printer places stairs upside down on the second floor";
			draft.body = "I loaded a house from the marketplace and turned the printer on. "
					+ "On the ground floor every stair is right. From the second floor up the stairs "
					+ "come out upside down, also when I place them by hand with easy place.\n\n"
					+ "It happens every time, on my own world and on a server.";
			draft.contact = "steve_builds";
		}

		List<Attachment> list = new ArrayList<>();
		// The screen gets copies of the cached rows, not the cached objects. Each copy's on flag
		// comes from the collector's default for this kind.
		for (Attachment a : collected(provider, kind, trace)) {
			list.add(new Attachment(a.type, a.text, a.image, a.removed, a.summary,
					Collector.defaultOn(a.type, kind)));
		}
		// A screenshot row is added for SCREENSHOT, SENDING, FAILED, HISTORY, REPLY and
		// FILLED_NARROW. It is left out for EMPTY, FILLED, ERROR and REPLY_NARROW. SENT and
		// SENT_UPDATE have already returned.
		if (state != State.EMPTY && state != State.FILLED && state != State.ERROR
				&& state != State.REPLY_NARROW) {
			Path shot = picture(modId);
			// picture returns null when drawing or writing failed, and then the form shows no
			// screenshot row.
			if (shot != null) list.add(new Attachment(
					Attachment.Type.SCREENSHOT, null, shot, null, size(shot), true));
		}

		// The kind is passed only for ERROR; a bug report passes null.
		var form = new ReportScreen(provider, kind == ReportKind.ERROR ? kind : null, null, trace, null, null, draft, list);

		switch (state) {
			case SENDING -> form.previewState(ReportScreen.Page.REPORT, ReportScreen.Phase.SENDING, null, null, null);
			case FAILED -> form.previewState(ReportScreen.Page.REPORT, ReportScreen.Phase.FAILED,
					Component.translatable("telrario.report.error.offline"), null, null);
			case HISTORY -> form.previewState(ReportScreen.Page.SENT, ReportScreen.Phase.EDIT,
					null, history(modId), "R-7K3F9Q");
			// Same history as HISTORY, but with R-2M8XQA selected, the one row that carries a
			// reply.
			case REPLY -> form.previewState(ReportScreen.Page.SENT, ReportScreen.Phase.EDIT,
					null, history(modId), "R-2M8XQA");
			case FILLED_NARROW -> form.previewWidth(NARROW_WIDTH);
			case REPLY_NARROW -> {
				form.previewState(ReportScreen.Page.SENT, ReportScreen.Phase.EDIT,
						null, history(modId), "R-2M8XQA");
				form.previewWidth(NARROW_WIDTH);
			}
			default -> {}
		}
		return form;
	}

	/**
	 * A crash prompt for a made-up crash report, or null if the provider
	 * isn't registered.
	 */
	public static Screen crashPrompt(String modId) {
		var p = Reports.provider(modId);
		if (p == null) return null;
		String text = "---- Minecraft Crash Report ----\n\nDescription: Ticking screen\n\n" + trace(p);
		return new CrashPromptScreen(null, new CrashScan.Found(null, text, p, null));
	}

	// Taken through the collector rather than built by hand, so the rows are
	// the ones a real report would carry, in the order they would appear.
	// Kept per provider and kind.
	private static List<Attachment> collected(ReportProvider p, ReportKind kind, String trace) {
		String key = p.id() + ":" + kind.wire;
		List<Attachment> have = COLLECTED.get(key);
		if (have != null) return have;
		var snap = Collector.snapshot(Minecraft.getInstance());
		// join blocks the calling thread until the collector finishes. Only the first preview for
		// each key waits, because the result is cached.
		List<Attachment> got = Collector.build(snap, p, kind,
				null, trace, false).join();
		COLLECTED.put(key, got);
		return got;
	}

	private static String trace(ReportProvider p) {
		// An empty package list falls back to com.example. Otherwise the first package is used, so
		// the frames read as the mod's own code.
		String pkg = p.packages().isEmpty() ? "com.example" : p.packages().getFirst();
		return "java.lang.IllegalStateException: Build not loaded yet\n"
				+ "\tat " + pkg + ".client.gui.MenuScreen.select(MenuScreen.java:412)\n"
				+ "\tat " + pkg + ".client.gui.MenuScreen.mouseClicked(MenuScreen.java:388)\n"
				+ "\tat net.minecraft.client.MouseHandler.onButton(MouseHandler.java:120)\n"
				+ "\tat net.minecraft.client.Minecraft.runTick(Minecraft.java:1260)\n";
	}

	/**
	 * A plausible in-game frame: a sky gradient over grass and dirt blocks.
	 * Drawn once and kept, so the row and size stay the same from run to run.
	 */
	private static Path picture(String modId) {
		Path file = Platform.configDir().resolve("telrario")
				.resolve("reports").resolve(modId + "-preview-screenshot.jpg");
		// An existing file is reused as is. A change to the drawing only shows once the file has
		// been deleted.
		if (Files.isRegularFile(file)) return file;
		int w = 640;
		int h = 360;
		try (var img = new NativeImage(w, h, false)) {
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					int rgb;
					// The sky fills the top 3/5: with h = 360 that is rows 0 to 215, and t runs
					// from 0 to about 0.995.
					if (y < h * 3 / 5) {
						float t = y / (h * 0.60f);
						rgb = mix(0x6F8FD0, 0xB8CBEA, t);
					} else {
						// Grass and dirt blocks, so it reads as standing in
						// a world rather than a colour field.
						boolean dirt = y > h * 4 / 5;
						// A checkerboard of 16 by 16 pixel tiles, two shades per material.
						boolean alt = (x / 16 + y / 16) % 2 == 0;
						rgb = alt ? (dirt ? 0x7A5536 : 0x5C8F38) : (dirt ? 0x6E4B2F : 0x548533);
					}
					// The alpha byte is forced to 0xFF so every pixel is opaque.
					VanillaCalls.setPixel(img, x, y, 0xFF000000 | rgb);
				}
			}
			Files.createDirectories(file.getParent());
			Files.write(file, Screenshots.encode(img));
			return file;
		} catch (Throwable t) {
			Reports.LOG.warn("Couldn't draw the preview screenshot", t);
			return null;
		}
	}

	private static int mix(int a, int b, float t) {
		// Per-channel linear blend from a (t = 0) to b (t = 1), truncated toward zero. For
		// example, mix(0x000000, 0xFFFFFF, 0.5f) gives 127 per channel, which is 0x7F7F7F.
		int r = (int) ((a >> 16 & 255) + (((b >> 16 & 255) - (a >> 16 & 255)) * t));
		int g = (int) ((a >> 8 & 255) + (((b >> 8 & 255) - (a >> 8 & 255)) * t));
		int bl = (int) ((a & 255) + (((b & 255) - (a & 255)) * t));
		return r << 16 | g << 8 | bl;
	}

	private static int shade(int rgb, float t) {
		return mix(rgb, 0, t);
	}

	private static String size(Path p) {
		try {
			return Collector.size(Files.size(p));
		} catch (Exception e) {
			// When the size can't be read, the row shows an empty size.
			return "";
		}
	}

	private static List<ReportStore.Sent> history(String modId) {
		// now is taken once so that every row is aged from the same instant.
		long now = System.currentTimeMillis();
		List<ReportStore.Sent> out = new ArrayList<>();
		// id, kind, title, status, fixedIn, reply, days ago, body
		String[][] rows = {
				{"R-7K3F9Q", "bug", "Printer places stairs upside down on the second floor", "known", "0.1.21", "", "2",
						"On the ground floor every stair is right. From the second floor up they come out upside down."},
				{"R-2M8XQA", "feature", "Let me pick which layers the material list counts", "new", "",
						ANSWER,
						"9",
						"I build big things a few layers at a time. The material list always counts the whole build, so I can't see what I need for the next few layers."},
				{"R-9P4LTD", "bug", "Ghost flickers with a shader pack when the build is far away from spawn and very large", "fixed", "", "", "30", ""},
		};
		for (String[] r : rows) {
			var s = new ReportStore.Sent();
			s.id = r[0];
			s.mod = modId;
			s.kind = r[1];
			s.title = r[2];
			s.status = r[3];
			s.fixedIn = r[4].isEmpty() ? null : r[4];
			s.reply = r[5].isEmpty() ? null : r[5];
			s.answered = s.reply != null;
			// Days ago become milliseconds: "2" gives now minus 172,800,000.
			s.sentAt = now - Long.parseLong(r[6]) * 86_400_000L;
			s.body = r[7].isEmpty() ? null : r[7];
			if (s.answered) {
				// repliedAt is in seconds, unlike sentAt, which is in milliseconds. Every answered
				// row reads as replied one day ago.
				s.repliedAt = (now - 86_400_000L) / 1000;
				s.repliedBy = "mod_helper";
			}
			out.add(s);
		}
		return out;
	}

	/** Fires the same toast a real check would, so it can be seen in place. */
	public static void replyNotice(String modId) {
		var p = Reports.provider(modId);
		if (p == null) return;
		// Index 1 is R-2M8XQA, the only row with a reply.
		Replies.tell(p, history(modId).get(1));
	}

	public static void fixNotice(String modId) {
		var p = Reports.provider(modId);
		if (p == null) return;
		// history builds fresh objects on every call, so marking this one fixed leaves other
		// previews unchanged.
		var s = history(modId).get(0);
		s.status = "fixed";
		s.fixedIn = "99.0.0";
		Replies.tell(p, s);
	}
}
