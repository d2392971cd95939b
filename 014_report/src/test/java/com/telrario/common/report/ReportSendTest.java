/*
 * Runs the report client against a local backend server. The first test sends a bug report with
 * one log attachment and checks what the server stored. It then polls the status to read a reply
 * posted on the server side, and deletes the report with the token the send returned. The second
 * test checks which download links an update lookup keeps, and when a version counts as newer.
 * Each test closes its server through try-with-resources.
 */
package com.telrario.common.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import backend.BackendServer;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class ReportSendTest {
    /** TR-J82 with TR-J84 and TR-J86: a sent report is answered, polled and deleted against the report stand-in. */
    @Test
    void TR_J82_sendPollAndDeleteAReport() throws Exception {
        try (BackendServer server = new BackendServer(0)) {
            ReportSender sender = new ReportSender(server.base(), "test");
            ReportPayload.Input in = new ReportPayload.Input(ReportKind.BUG, "reporttest", "1.0", List.of("com.example"),
                    "Paste stops", "It stops at 50%", null, "neoforge", null, Map.of(), List.of(), null,
                    List.of(new Attachment(Attachment.Type.LOG, "[12:00] ERROR boom", null, Map.of(), "1 line", true)));
            ReportSender.Result sent = sender.send(ReportPayload.encode(in), null).get();
            assertTrue(sent.ok(), String.valueOf(sent.error()));
            // Ids take the form R- followed by six digits or capital letters, such as R-4F2K9Q.
            assertTrue(sent.id().matches("R-[0-9A-Z]{6}"), sent.id());
            var desk = server.reports.reports.get(sent.id());
            assertEquals("Paste stops", desk.title);
            assertEquals(List.of("log"), desk.attachments);

            // The poll and the delete both take a stored Sent record, so the id and delete token
            // from the send are copied into one, as a saved report would hold them.
            ReportStore.Sent s = new ReportStore.Sent();
            s.id = sent.id();
            s.token = sent.deleteToken();
            // The reply is posted before polling, so the first status must come back answered,
            // carrying this text.
            server.reports.reply(sent.id(), "Fixed in 1.1", "dev");
            var status = sender.statuses(List.of(s)).get().getFirst();
            assertTrue(status.answered());
            assertEquals("Fixed in 1.1", status.reply());

            assertTrue(sender.delete(s).get());
            assertFalse(server.reports.reports.containsKey(sent.id()));
        }
    }

    /** TR-J85: the update check reads the newest version and links only to the two real listing sites. */
    @Test
    void TR_J85_updateCheckLinksOnlyRealSites() throws Exception {
        try (BackendServer server = new BackendServer(0)) {
            // The curseforge entry's url points to a host other than its listing site, so the
            // lookup must drop that link and keep the modrinth one.
            server.reports.latest.put("reporttest", com.google.gson.JsonParser.parseString(
                "{latest:'1.2.0',modrinth:{version:'1.2.0',url:'https://modrinth.com/mod/x'},curseforge:{version:'1.2.0',url:'https://evil.example/x'}}").getAsJsonObject());
            UpdateCheck.Latest latest = new ReportSender(server.base(), "test").latest("reporttest", "26.2", "neoforge").get();
            assertEquals("1.2.0", latest.latest());
            assertEquals("https://modrinth.com/mod/x", latest.modrinth().url());
            assertEquals(null, latest.curseforge());
            // newer returns the same Latest when the installed version is below it (1.1.9 against
            // 1.2.0), and null when the two are equal.
            assertEquals(latest, UpdateCheck.newer("1.1.9", latest));
            assertEquals(null, UpdateCheck.newer("1.2.0", latest));
            // A mod the server has no entry for gives a null result, not a failure.
            assertEquals(null, new ReportSender(server.base(), "test").latest("other", "26.2", "neoforge").get());
        }
    }
}
