package com.telrario.common.report;

import com.telrario.common.compat.ChatActions;
import com.telrario.common.platform.Platform;
import com.telrario.common.ui.Screens;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ties the library together: provider registry, the error hook, the chat prompt, the {@code /<cmd> <ticket>} flow and the crash
 * prompt. Everything here is client-side.
 */
public final class Reports {

	static final Logger LOG = LoggerFactory.getLogger("TelraRio Report");

	private static final int MAX_LINES = 3;

	private static final Map<String, ReportProvider> PROVIDERS = new LinkedHashMap<>();

	private static ReportStore store;
	private static ReportSender sender;

	/** One sighting awaiting its chat line: the provider to report to and the trace behind it. */
	record Ticket(ReportProvider provider, String trace, Signature.Result signature) {
	}

	/** Chat sightings, numbered per session. */
	private static final Map<Integer, Ticket> TICKETS = new HashMap<>();

	/** Signatures already offered in chat, as "provider id:hash". */
	private static final Set<String> OFFERED = new HashSet<>();

	/** Providers a user pressed "hide" on this session. */
	private static final Set<String> HIDDEN = new HashSet<>();

	/** Tickets seen but not yet written to chat - they wait until a player is present. */
	private static final List<Integer> UNSHOWN = new ArrayList<>();

	private static int nextTicket;
	private static int linesShown;

	/** A queued {@code /cmd [ticket]} or sent-report id, opened on a later tick. */
	private record Request(ReportProvider provider, Ticket ticket, String sentId) {
	}

	private static Request request;
	private static int quietTicks;
	private static int chatTicks;

	private static boolean crashChecked;
	private static volatile CrashScan.Found pendingCrash;

	private Reports() {
	}

	// --- Providers ---------------------------------------------------------

	/** Register a mod for error prompting and its command. */
	public static void register(ReportProvider provider) {
		// Registering an id again replaces its provider but keeps its first position in the map.
		PROVIDERS.put(provider.id(), provider);

		List<String> prefixes = new ArrayList<>();
		for (ReportProvider p : PROVIDERS.values()) for (String pkg : p.packages()) prefixes.add(pkg + ".");
		// Prefixes are rebuilt from every provider on each call. The trailing dot keeps "a.b" from
		// also matching "a.bc".
		ErrorWatcher.prefixes = prefixes.toArray(new String[0]);

		ReportClient.install();
	}

	/** Every registered provider in registration order. */
	public static List<ReportProvider> providers() {
		return List.copyOf(PROVIDERS.values());
	}

	static ReportProvider provider(String id) {
		return PROVIDERS.get(id);
	}

	// --- The command -------------------------------------------------------

	/**
	 * The registered command: {@code "hide"}, a numbered chat ticket, a sent report id ({@code R-XXXXXX}) or nothing. An unknown ticket
	 * still opens the start screen.
	 */
	public static int command(String modId, String arg) {
		ReportProvider p = PROVIDERS.get(modId);
		if (p == null) {
			LOG.warn("No reports registered for {}", modId);
			return 0;
		}
		String a = arg == null ? "" : arg.trim();
		if (a.equals("hide")) {
			HIDDEN.add(modId);
			return 1;
		}
		// A sent report's id: opens its detail page.
		if (a.matches("R-[0-9A-Z]{6}")) {
			request = new Request(p, null, a);
			// Resets the tick counters so a new request waits its full delay even if an older one
			// was pending.
			chatTicks = 0;
			quietTicks = 0;
			return 1;
		}
		Ticket ticket = null;
		if (!a.isEmpty()) {
			try {
				// A non-numeric or unknown ticket leaves ticket null, and the start screen opens
				// without a trace.
				ticket = TICKETS.get(Integer.parseInt(a));
			} catch (NumberFormatException ignored) {
			}
		}
		request = new Request(p, ticket, null);
		chatTicks = 0;
		quietTicks = 0;
		return 1;
	}

	/** Open the start screen directly - for explicit entry points like the menu button. */
	public static void open(String modId) {
		command(modId, "");
	}

	/** The start screen for menu entry points: opens immediately without a screenshot. */
	public static Screen screenFor(String modId, Screen parent) {
		ReportProvider p = PROVIDERS.get(modId);
		if (p == null) return parent;
		return new ReportScreen(p, null, null, null, null, parent);
	}

	// --- Plumbing for the screens ------------------------------------------

	static ReportStore store() {
		if (store == null) store = new ReportStore(Platform.configDir().resolve("telrario"));
		return store;
	}

	static ReportSender sender() {
		if (sender == null) {
			String version = Platform.modVersion("telrario_report").orElse("dev");
			String mc = Platform.modVersion("minecraft").orElse("?");
			sender = new ReportSender("TelraRioReport/" + version + " Minecraft/" + mc);
		}
		return sender;
	}

	/** The provider's mod version as the platform reports it. */
	static String modVersion(ReportProvider p) {
		return Platform.modVersion(p.id()).orElse("unknown");
	}

	static Path screenshotFile(String modId) {
		return Platform.configDir().resolve("telrario").resolve("reports").resolve(modId + "-screenshot.jpg");
	}

	private static boolean mayPrompt(ReportProvider p) {
		return store().promptsEnabled() && !store().muted(p.id()) && p.promptsEnabled() && !HIDDEN.contains(p.id());
	}

	// --- Tick driver -------------------------------------------------------

	/** Once per client tick: drain the error hook, open a requested screen, run the crash sweep and the reply polling. */
	public static void tick(Minecraft mc) {
		drainErrors(mc);
		openRequested(mc);
		crashes(mc);
		Replies.tick(mc);
	}

	private static void openRequested(Minecraft mc) {
		if (request == null) return;

		Screen current = Screens.current();
		if (current instanceof ChatScreen) {
			quietTicks = 0;
			// Give the chat screen a tick to close by itself, then close it.
			if (++chatTicks < 2) return;
			Screens.open(null);
			current = null;
		}
		chatTicks = 0;

		Request r = request;

		// A sent report's detail page; an unread thread on it lands on its thread (back returns to the page).
		if (r.sentId() != null) {
			request = null;
			Screen page = ReportScreen.sentPage(r.provider(), r.sentId(), current);
			ReportStore.Sent s = null;
			// Without an early exit, the last entry with this id wins.
			for (ReportStore.Sent each : store().sent(r.provider().id())) {
				if (r.sentId().equals(each.id)) s = each;
			}
			Screens.open(s != null && s.thread != null && s.threadUnread > 0 ? new ReportThreadScreen(r.provider(), s, page) : page);
			return;
		}

		if (current == null && mc.level != null) {
			// In a world with no screen open, capture waits one more tick before grabbing the
			// frame.
			if (++quietTicks < 2) return;
			request = null;
			CompletableFuture<Path> shot = Screenshots.capture(screenshotFile(r.provider().id()));
			Screens.open(screen(r, shot, null));
			return;
		}

		// Over another screen, or outside a world, no screenshot is taken, and back returns to
		// that screen.
		request = null;
		Screens.open(screen(r, null, current));
	}

	/** Flows opened over another screen get a null screenshot future. */
	private static Screen screen(Request r, CompletableFuture<Path> shot, Screen parent) {
		Ticket t = r.ticket();
		return new ReportScreen(r.provider(), t == null ? null : ReportKind.ERROR, null, t == null ? null : t.trace(), shot, parent);
	}

	// --- Errors ------------------------------------------------------------

	private static void drainErrors(Minecraft mc) {
		ErrorWatcher.Caught caught;
		while ((caught = ErrorWatcher.poll()) != null) {
			String trace = Signature.text(caught.thrown());
			// Attribute to the provider whose frame appears first in the trace.
			ReportProvider best = null;
			Signature.Result bestSig = null;
			for (ReportProvider p : PROVIDERS.values()) {
				Signature.Result sig = Signature.of(trace, p.packages());
				// The earliest provider frame wins. The strict < hands a tie to the provider
				// registered first.
				if (sig != null && (bestSig == null || sig.firstModFrame() < bestSig.firstModFrame())) {
					best = p;
					bestSig = sig;
				}
			}
			if (best == null || !mayPrompt(best)) continue;
			// Each provider and signature pair is offered once per session. This is checked after
			// mayPrompt, so a sighting blocked there is not marked offered.
			if (!OFFERED.add(best.id() + ":" + bestSig.hash())) continue;
			// At most MAX_LINES chat prompts per session. Nothing here resets the count.
			if (linesShown >= MAX_LINES) continue;
			linesShown++;
			int ticket = ++nextTicket;
			TICKETS.put(ticket, new Ticket(best, trace, bestSig));
			UNSHOWN.add(ticket);
		}

		if (mc.player == null || UNSHOWN.isEmpty()) return;
		for (int ticket : UNSHOWN) {
			Ticket t = TICKETS.get(ticket);
			// mayPrompt is checked again because the provider may have been hidden while the line
			// waited.
			if (t == null || !mayPrompt(t.provider())) continue;
			chatLine(mc, ticket, t.provider());
		}
		// Skipped tickets are dropped too and never shown later. Their entries stay in TICKETS, so
		// their number still opens with the trace.
		UNSHOWN.clear();
	}

	/** The chat prompt: the error line with clickable report and hide actions. */
	private static void chatLine(Minecraft mc, int ticket, ReportProvider p) {
		String report = p.command() + " " + ticket;
		String hide = p.command() + " hide";
		MutableComponent line = Component.literal("[" + p.name() + "] ").withStyle(ChatFormatting.GRAY)
				.append(Component.translatable("telrario.report.chat.error", p.name()).withStyle(ChatFormatting.WHITE))
				.append(" ")
				.append(Component.translatable("telrario.report.chat.report").withStyle(s -> s
						.withColor(ChatFormatting.AQUA)
						.withUnderlined(true)
						.withClickEvent(ChatActions.runCommand(report))
						.withHoverEvent(ChatActions.showText(Component.translatable("telrario.report.chat.report.hover")))))
				.append(" ")
				.append(Component.translatable("telrario.report.chat.hide").withStyle(s -> s
						.withColor(ChatFormatting.GRAY)
						.withUnderlined(true)
						.withClickEvent(ChatActions.runCommand(hide))
						.withHoverEvent(ChatActions.showText(Component.translatable("telrario.report.chat.hide.hover", p.name())))));
		mc.player.sendSystemMessage(line);
	}

	// --- Crashes -----------------------------------------------------------

	private static void crashes(Minecraft mc) {
		// The crash sweep starts only once per session, and the file scan runs off the client
		// thread.
		if (!crashChecked) {
			crashChecked = true;
			ReportStore s = store();
			List<ReportProvider> providers = providers();
			Path dir = Platform.gameDir().resolve("crash-reports");
			CompletableFuture.runAsync(() -> {
				long last = s.lastCrashCheck();
				long now = System.currentTimeMillis();
				// On the first run (no stored time) only the timestamp is saved. Crash reports
				// from before that are never offered.
				CrashScan.Found scanned = last == 0 ? null : CrashScan.scan(dir, last, providers);
				s.setLastCrashCheck(now);
				// pendingCrash is volatile because this write comes from the async task.
				pendingCrash = scanned;
			});
			return;
		}
		CrashScan.Found found = pendingCrash;
		if (found == null) return;
		// Only shown on the title screen; held until the player gets there.
		Screen current = Screens.current();
		if (!(current instanceof TitleScreen)) return;
		// Cleared before mayPrompt, so a crash for a muted or hidden provider is dropped rather
		// than retried.
		pendingCrash = null;
		if (!mayPrompt(found.provider())) return;
		Screens.open(new CrashPromptScreen(current, found));
	}

	static void mute(ReportProvider p) {
		store().mute(p.id());
	}
}
