package com.telrario.common.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.telrario.common.report.neoforge.ReportNeoForge;
import com.telrario.common.ui.Screens;

import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;

class ReportJobsTest {
    /** TR-F2: the report start ticks the report client, so a queued report command opens its screen. */
    @Test
    void TR_J78_reportCommandOpensTheReportScreen() {
        Reports.register(ReportProvider.builder("reporttest", "Report Test").packages("com.example.reporttest").build());
        new ReportNeoForge();
        assertEquals(1, Reports.command("reporttest", ""));
        for (int i = 0; i < 3; i++) NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertTrue(Screens.current() instanceof ReportScreen, String.valueOf(Screens.current()));
    }

    /** TR-J89: sent reports, mutes and drafts outlive the game run; an error draft comes back as a bug, an empty one is dropped. */
    @Test
    void TR_J89_reportStateIsKeptOnDisk(@org.junit.jupiter.api.io.TempDir java.nio.file.Path dir) {
        ReportStore store = new ReportStore(dir);
        ReportStore.Sent sent = new ReportStore.Sent();
        sent.id = "R-1";
        sent.mod = "reporttest";
        store.addSent(sent);
        store.mute("reporttest");
        Draft draft = new Draft();
        draft.kind = ReportKind.CRASH;
        draft.title = "Boom";
        store.saveDraft("reporttest", draft);

        ReportStore again = new ReportStore(dir);
        assertEquals(store.install(), again.install());
        assertEquals("R-1", again.sent("reporttest").get(0).id);
        assertTrue(again.sent("other").isEmpty());
        assertTrue(again.muted("reporttest"));
        assertEquals(ReportKind.BUG, again.draft("reporttest").kind);
        assertEquals("Boom", again.draft("reporttest").title);
        again.saveDraft("reporttest", new Draft());
        assertTrue(java.nio.file.Files.notExists(dir.resolve("report-drafts/reporttest.json")));
    }

    /** TR-J87: the player's name, game folder, server and chat lines leave the log before it is sent. */
    @Test
    void TR_J87_logIsScrubbed() {
        String log = "[Render thread/INFO]: Setting user: Steve\n"
            + "[Render thread/INFO]: [CHAT] <Steve> my secret\n"
            + "Loading /home/steve/.minecraft/saves/Base/level.dat\n"
            + "Connecting to play.secret.net, 25565\n";
        LogScrubber.Result r = LogScrubber.scrub(log, new LogScrubber.Context("Steve", null, "/home/steve/.minecraft", java.util.List.of("Base"), java.util.List.of("play.secret.net")));
        for (String gone : new String[] {"Steve", "my secret", "/home/steve", "Base", "play.secret.net"}) {
            assertTrue(!r.text().contains(gone), r.text());
        }
        assertTrue(r.text().contains("level.dat"), r.text());
        assertTrue(r.total() >= 5, r.counts().toString());
    }

    /** A crash report ships by default whatever the report's kind, a feature request too. */
    @Test
    void crashReportShipsByDefault() {
        assertTrue(Collector.defaultOn(Attachment.Type.CRASH, ReportKind.FEATURE));
    }

    /** A trace over the cap keeps its head and counts exactly what it left out. */
    @Test
    void cutTraceCountsWhatItLeftOut() {
        String trace = "\tat com.example.reporttest.Paste.run(Paste.java:42)\n".repeat(4_000);
        String cut = ReportLimits.trace(trace);
        int note = cut.lastIndexOf("\n… ");
        assertTrue(cut.length() <= ReportLimits.TRACE_CHARS, String.valueOf(cut.length()));
        assertEquals("\n… " + (trace.length() - note) + " characters left out …", cut.substring(note));
    }
}
