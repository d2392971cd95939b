package com.telrario.common.report;

import com.telrario.common.feedback.Line;
import com.telrario.common.feedback.Voice;
import com.telrario.common.ui.Screens;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;

/**
 * Polls the status of sent reports and tells the player, by a toast and a clickable chat line
 * opening the report, about a new reply, new thread messages, or a fix.
 */
final class Replies {
    private Replies() {
    }

    /**
     * The callbacks below hop back with mc.execute before touching this state; none of these lists
     * or flags are synchronized.
     */
    private static final ReplyTracker TRACKER = new ReplyTracker();
    /** How long to wait for the latest version before sending a fix notice without links. */
    private static final Duration UPDATE_WAIT = Duration.ofSeconds(10);
    /** Chat lines that found no player yet, sent once the player is in a world. */
    private static final List<Line> WAITING = new ArrayList<>();
    /** Whether the title screen has been reached this run; before that, polling waits until
     *  the player is in a world. */
    private static boolean loaded;

    /**
     * Sends chat lines held back until the player is in a world, and when a poll is due asks
     * for the status of the sent reports whose mod has a provider here. Polls only once the
     * title screen has been reached or the player is in a world.
     */
    static void tick(Minecraft mc) {
        boolean playing = mc.level != null && mc.player != null;
        // Flushes only with both a level and a player, while chat holds a line back only when
        // there is no player.
        if (playing && !WAITING.isEmpty()) {
            for (Line line : WAITING) line.send();
            WAITING.clear();
        }
        // Once set, this stays set for the rest of the run.
        if (Screens.current() instanceof TitleScreen) loaded = true;
        if (!playing && !loaded) return;
        long now = System.currentTimeMillis();
        if (!TRACKER.due(now, playing)) return;

        List<ReportStore.Sent> ask = new ArrayList<>();
        for (ReportStore.Sent s : ReplyTracker.toAsk(Reports.store().sent(null), now)) {
            // only reports whose mod has a provider in this install
            if (Reports.provider(s.mod) != null) ask.add(s);
        }
        // Marked started before asking, and finished on every path. That includes a failed
        // request, where list is null and nothing is applied.
        TRACKER.started(now);
        if (ask.isEmpty()) {
            // nothing to ask
            TRACKER.finished();
            return;
        }
        // The completion may arrive on another thread; mc.execute brings it back to the client
        // thread.
        Reports.sender().statuses(ask).whenComplete((list, err) -> mc.execute(() -> {
            TRACKER.finished();
            if (list != null) arrived(list);
        }));
    }

    /** Makes the next tick poll without waiting. */
    static void askNow() {
        TRACKER.askNow();
    }

    /** Applies fresh statuses and tells the player of whatever moved: reply, thread, or fix. */
    static void arrived(List<ReplyTracker.Status> statuses) {
        ReportStore store = Reports.store();
        List<ReportStore.Sent> all = store.sent(null);
        ReplyTracker.apply(all, statuses);
        for (ReportStore.Sent s : all) {
            if (!ReplyTracker.news(s)) continue;
            ReportProvider p = Reports.provider(s.mod);
            // Without a provider the report is not marked told, so it stays news for a later pass.
            if (p == null) continue;
            // a report already open on screen shows its news itself
            Screen current = Screens.current();
            // Marked told even when no notice is sent, since the open screen shows the news
            // itself.
            if (!(current instanceof ReportScreen rs) || !rs.showing(s.id)) tell(p, s);
            ReplyTracker.told(s);
        }
        // Saved once, after the whole pass.
        store.sentChanged();
    }

    /** The notice for one report's fresh status. */
    static void tell(ReportProvider p, ReportStore.Sent s) {
        boolean answer = ReplyTracker.key(s) != null
            && !ReplyTracker.key(s).equals(s.toldReply);
        boolean fixed = ReplyTracker.statusKey(s) != null;
        Voice voice = voice(p);
        // A null or blank title falls back to the report id.
        String title = s.title != null && !s.title.isBlank() ? s.title : s.id;
        String open = p.command() + " " + s.id;
        // Only one notice per call: thread news first, then a new reply, then a fix.
        if (ReplyTracker.threadNews(s)) {
            voice.toast("telrario.report.thread.toast", title);
            chat(voice.info("telrario.report.thread.chat", title)
                .command("telrario.report.thread.open", "telrario.report.thread.open.hover", open));
            return;
        }
        // a new reply takes precedence over a fix
        if (answer) {
            voice.toast("telrario.report.reply.toast", title);
            chat(voice.info("telrario.report.reply.chat", title)
                .command("telrario.report.reply.open", "telrario.report.reply.open.hover", open));
            return;
        }
        if (!fixed) return;
        voice.toast("telrario.report.fixed.toast", title);
        String in = UpdateCheck.plain(s.fixedIn);
        String have = UpdateCheck.plain(Reports.modVersion(p));
        if (in == null || in.isBlank()) {
            chat(voice.success("telrario.report.fixed.chat_plain", title)
                .command("telrario.report.fixed.open", "telrario.report.reply.open.hover", open));
        } else if (!UpdateCheck.isNewer(in, have)) {
            // the installed version already has the fix
            chat(voice.success("telrario.report.fixed.chat", title, in)
                .command("telrario.report.fixed.open", "telrario.report.reply.open.hover", open));
        } else {
            // the fix is in a newer version than the installed one: name both, with download
            // links when the latest version is known to be newer
            Minecraft mc = Minecraft.getInstance();
            // Waits at most 10 s. On a timeout or failure latest is null, and the line still goes
            // out, only without download links.
            Updates.latest(p).completeOnTimeout(null, UPDATE_WAIT.toMillis(), TimeUnit.MILLISECONDS)
                .whenComplete((latest, err) -> mc.execute(() -> {
                    Line line = voice.success("telrario.report.fixed.chat_update", title, in, have)
                        .command("telrario.report.fixed.open",
                            "telrario.report.reply.open.hover", open);
                    if (latest != null && UpdateCheck.isNewer(latest.latest(), have)) {
                        Updates.links(line, latest);
                    }
                    chat(line);
                }));
        }
    }

    /** Sends now, or once the player is in a world. */
    static void chat(Line line) {
        // Checks only for a player; a line sent before then waits in WAITING until tick finds one
        // in a world.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            line.send();
        } else {
            WAITING.add(line);
        }
    }

    /** The mod's own voice when it has one, otherwise a plain gray one under the provider's name. */
    static Voice voice(ReportProvider p) {
        Voice own = Voice.forMod(p.id());
        return own != null ? own : Voice.of(p.id(), p.name(), ChatFormatting.GRAY);
    }
}
